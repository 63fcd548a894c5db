package com.belnorex.fishing.data

/**
 * 钓点标注响应模型。
 */
data class SpotMarkerResponse(
    val type: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val side: String = "",
    val castDist: Double = 0.0,
    val castDir: Double = 0.0,
    val fish: List<String> = emptyList(),
    val waterName: String = "",
    val mayBeProhibited: Boolean = false,
    val province: String = "",
    val no: String = "",
    val direction: String = "",
    val method: String = "",
    val name: String = "",
)
