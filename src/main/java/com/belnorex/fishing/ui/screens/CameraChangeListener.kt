/*
 * Mirrors the AMap camera into Compose state: the center coordinates are written on every camera
 * movement, while zoom is written only once a movement finishes. A null position is ignored in
 * both callbacks.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition

internal class CameraChangeListener(
    private val centerLat: MutableState<Double>,
    private val centerLng: MutableState<Double>,
    private val mapZoom: MutableFloatState,
) : AMap.OnCameraChangeListener {
    override fun onCameraChange(pos: CameraPosition?) {
        pos?.let {
            centerLat.value = it.target.latitude
            centerLng.value = it.target.longitude
        }
    }
    override fun onCameraChangeFinish(pos: CameraPosition?) {
        pos?.let {
            centerLat.value = it.target.latitude
            centerLng.value = it.target.longitude
            // Zoom updates only here, not during movement.
            mapZoom.floatValue = it.zoom
        }
    }
}
