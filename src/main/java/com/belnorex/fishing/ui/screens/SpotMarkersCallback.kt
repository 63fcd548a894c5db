/*
 * Finishes an AMap camera animation by publishing a prepared list of spot markers, but only if
 * spots are still switched on. Finishing and cancelling do the same thing, so the loading flag is
 * always cleared.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

import com.amap.api.maps.AMap
import com.belnorex.fishing.data.SpotMarkerResponse

class SpotMarkersCallback internal constructor(
    private val result: List<SpotMarkerResponse>,
    private val showSpots: MutableState<Boolean>,
    private val spotMarkers: MutableState<List<SpotMarkerResponse>>,
    private val spotMarkersLoading: MutableState<Boolean>
) : AMap.CancelableCallback {
    override fun onFinish() {
        if (showSpots.value) spotMarkers.value = result
        spotMarkersLoading.value = false
    }
    override fun onCancel() {
        if (showSpots.value) spotMarkers.value = result
        spotMarkersLoading.value = false
    }
}
