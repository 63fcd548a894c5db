/*
 * Pairs an integer score with its description; SuitabilityData() gives score 0 and an empty
 * description.
 */
package com.belnorex.fishing.data

data class SuitabilityData(
    val score: Int = 0,
    val description: String = "",
)
