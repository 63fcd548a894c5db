/*
 * Holds one scored water spot as a data class of read-only fields, each with a default, so it can
 * be built from partial data.
 */
package com.belnorex.fishing.data

/**
 * coords nests lists three levels deep, and geomType is kept beside it as a plain string.
 */
data class WaterSpotFeature(
    val name: String = "",
    val level: String = "",
    val color: String = "",
    val totalScore: Double = 0.0,
    val waterScore: Int = 0,
    val ndviScore: Int = 0,
    val roadScore: Int = 0,
    val remoteScore: Int = 0,
    val bonusTags: List<String> = emptyList(),
    val `protected`: Boolean = false,
    val noFishing: Boolean = false,
    val mayBeProhibited: Boolean = false,
    val speciesTags: List<String> = emptyList(),
    val structureSpots: List<StructureSpot> = emptyList(),
    val widthEst: Double = 0.0,
    val type: String = "",
    val geomType: String = "",
    val coords: List<List<List<Double>>> = emptyList(),
)
