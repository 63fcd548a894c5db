/*
 * Handles a tap on a search result. It closes the result list, puts the result's name in the
 * search box, moves the camera to the result, then in a coroutine fetches water spots within
 * radius 30.0 of it, caches them and redraws all map layers through renderAll. The class reads and
 * writes screen state held in MutableState holders, so its changes show up in the screen that owns
 * them. Because it extends () -> Unit, an instance can be passed directly as a click handler.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.belnorex.fishing.data.CoordTransform
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.WaterSpotCache
import com.belnorex.fishing.data.WaterSpotFeature
import com.belnorex.fishing.data.fetchWaterSpots

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchResultClickAction(
    private val result: SearchResult,
    private val scope: CoroutineScope,
    private val showSearchResults: MutableState<Boolean>,
    private val searchText: MutableState<String>,
    private val selectedSpot: MutableState<SpotCenter?>,
    private val selectedStructureSpot: MutableState<SpotMarkerResponse?>,
    private val centerLat: MutableState<Double>,
    private val centerLng: MutableState<Double>,
    private val aMap: MutableState<AMap?>,
    private val context: Context,
    private val mapOnSpotClick: (SpotMarkerResponse) -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val waterSpots: MutableState<List<WaterSpotFeature>>,
    private val spotMarkers: MutableState<List<SpotMarkerResponse>>,
    private val selectedLevels: MutableState<Set<String>>,
    private val targetMarker: MutableState<Marker?>,
    private val myLocationMarker: MutableState<Marker?>,
    private val showSpots: MutableState<Boolean>,
    private val mapZoom: MutableFloatState
) : () -> Unit {
    fun handleResult() {
        // Only "spot_no" results carry a SpotMarkerResponse; any other type is handled by its
        // plain lat/lng.
        if (result.resultType == "spot_no") {
            // A "spot_no" result with no spot returns at once, leaving the result list open and
            // all state unchanged.
            val spot = result.spot ?: return
            showSearchResults.value = false
            searchText.value = result.name
            selectedSpot.value = null
            // Clearing selectedSpot and setting the structure spot means renderAll receives this
            // spot as the selected structure spot.
            selectedStructureSpot.value = spot
            // Spot coordinates are WGS-84; the map expects GCJ-02
            val (gcjLat, gcjLng) = CoordTransform.wgs84ToGcj02(spot.lat, spot.lng)
            centerLat.value = gcjLat
            centerLng.value = gcjLng
            // Zoom 15 for a single spot, against 14 in the other branch; the camera does not move
            // while the map is still null.
            aMap.value?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(gcjLat, gcjLng), 15f))
            scope.launch {
                isLoading.value = true
                // The fetch and the cache key use the spot's original WGS-84 coordinates, not the
                // converted GCJ-02 ones.
                waterSpots.value = fetchWaterSpots(spot.lat, spot.lng, 30.0)
                WaterSpotCache.save(waterSpots.value, spot.lat, spot.lng, 30.0)
                // Every state value is read when this line runs, after the fetch, so it sees any
                // changes made while the fetch was suspended.
                renderAll(aMap.value!!, context, waterSpots.value, spotMarkers.value, selectedLevels.value, targetMarker.value?.position, myLocationMarker.value, LocationStore, selectedSpot.value, showSpots.value, mapOnSpotClick, selectedStructureSpot.value, mapZoom = mapZoom.value)
                isLoading.value = false
            }
        } else {
            // These coordinates go to the camera and the fetch as they are, with no conversion.
            centerLat.value = result.lat
            centerLng.value = result.lng
            aMap.value?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(result.lat, result.lng), 14f))
            showSearchResults.value = false
            searchText.value = result.name
            scope.launch {
                isLoading.value = true
                // Only selectedSpot is cleared here, so a structure spot chosen earlier is still
                // passed to renderAll.
                selectedSpot.value = null
                waterSpots.value = fetchWaterSpots(result.lat, result.lng, 30.0)
                WaterSpotCache.save(waterSpots.value, result.lat, result.lng, 30.0)
                renderAll(aMap.value!!, context, waterSpots.value, spotMarkers.value, selectedLevels.value, targetMarker.value?.position, myLocationMarker.value, LocationStore, selectedSpot.value, showSpots.value, mapOnSpotClick, selectedStructureSpot.value, mapZoom = mapZoom.value)
                isLoading.value = false
            }
        }
    }

    /**
     * Lets the instance be called as a lambda.
     */
    override fun invoke() {
        handleResult()
    }
}
