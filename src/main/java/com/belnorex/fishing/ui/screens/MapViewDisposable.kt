/*
 * Tears down the map screen when its effect is disposed: it cancels the spot batch, empties the
 * shared marker and water collections, saves and destroys the MapView, and clears both delegates
 * and SpotNavigation.
 */
package com.belnorex.fishing.ui.screens

import android.os.Bundle
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.belnorex.fishing.data.SpotNavigation

internal class MapViewDisposable(
    private val mapViewDelegate: MutableState<MapView?>,
    private val savedState: Bundle,
    private val aMapDelegate: MutableState<AMap?>,
) : DisposableEffectResult {
    override fun dispose() {
        cancelSpotBatch()
        spotMarkerRefs.clear()
        spotMarkersByMarker.clear()
        waterPolygons.clear(); waterLines.clear()
        mapViewDelegate.value?.let { mapView ->
            mapView.onSaveInstanceState(savedState)
        }
        // State is saved into savedState before onDestroy, since a destroyed view has nothing left
        // to save.
        mapViewDelegate.value?.onDestroy()
        mapViewDelegate.value = null
        aMapDelegate.value = null
        SpotNavigation.clear()
    }
}
