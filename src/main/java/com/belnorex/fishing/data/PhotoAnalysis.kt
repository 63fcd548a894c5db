package com.belnorex.fishing.data

/**
 * Result of a photo analysis: water type and clarity, likely fish species
 * and recommended methods, gear and bait.
 */
data class PhotoAnalysis(
    val waterType: String = "",
    val waterClarity: String = "",
    val fishSpecies: List<PhotoFishSpecies> = emptyList(),
    val recommendedMethods: List<String> = emptyList(),
    val recommendedGear: String = "",
    val recommendedBait: String = ""
)
