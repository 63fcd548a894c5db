/*
 * Holds the morning and evening best-period strings, both defaulting to empty.
 */
package com.belnorex.fishing.data

data class BestPeriodsData(
    val morning: String = "",
    val evening: String = ""
)
