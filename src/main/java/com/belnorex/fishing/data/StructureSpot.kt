package com.belnorex.fishing.data

/**
 * 结构钓点信息。
 */
data class StructureSpot(
    val type: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val confidence: Double = 0.0,
    val source: String = "",
    val fish: List<String> = emptyList(),
    val side: String = "",
    val castDist: Double = 0.0,
    val castDir: Double = 0.0,
)
