package com.belnorex.fishing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * 地图中心坐标 → 逆地理，返回 reverseGeocodeCity 的结果。
 */
class CenterGeocoder(
    private val context: Context,
    private val centerLat: MutableState<Double>,
    private val centerLng: MutableState<Double>,
) {
    /** 对当前地图中心调用 reverseGeocodeCity。 */
    suspend fun run(): Pair<String, String> =
        reverseGeocodeCity(context, centerLat.value, centerLng.value)
}
