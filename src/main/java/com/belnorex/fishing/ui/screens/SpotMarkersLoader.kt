package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.WaterSpotFeature
import com.belnorex.fishing.data.fetchSpotMarkers

/**
 * 地图采样 spot_markers：调用 [fetchSpotMarkers]，
 * 若地图已就绪、地图上还有水域多边形且当前缩放 < 14，则先动画拉近到 14 再把
 * 采样结果写入 spotMarkers；否则直接赋值。
 */
class SpotMarkersLoader(
    private val aMap: MutableState<AMap?>,
    private val waterSpots: MutableState<List<WaterSpotFeature>>,
    private val showSpots: MutableState<Boolean>,
    private val spotMarkers: MutableState<List<SpotMarkerResponse>>,
    private val spotMarkersLoading: MutableState<Boolean>,
) {
    /** 外层 scope.launch body */
    suspend fun run() {
        // Markers are fetched before any map check, so they are published even when no map exists.
        val md = fetchSpotMarkers(LocationStore.effectiveLat, LocationStore.effectiveLng, 20.0)
        val amap = aMap.value
        if (amap == null || waterSpots.value.isEmpty()) {
            spotMarkers.value = md; spotMarkersLoading.value = false
            return
        }
        val cp = amap.cameraPosition
        // A missing camera position or a zoom already at 14 or more skips the animation.
        if (cp == null || cp.zoom >= 14f) {
            spotMarkers.value = md; spotMarkersLoading.value = false
            return
        }
        // Markers appear only after the 350 ms zoom to 14; SpotMarkersCallback publishes them on
        // finish or cancel (while spots are shown) and clears the loading flag.
        amap.animateCamera(
            CameraUpdateFactory.newLatLngZoom(cp.target, 14f),
            350,
            SpotMarkersCallback(md, showSpots, spotMarkers, spotMarkersLoading),
        )
    }
}
