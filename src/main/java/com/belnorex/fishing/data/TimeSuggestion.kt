/*
 * Holds a best and a second-best time string, both empty by default.
 */
package com.belnorex.fishing.data

data class TimeSuggestion(
    val bestTime: String = "",
    val secondBest: String = ""
)
