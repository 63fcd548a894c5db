/*
 * Loads the water spots around a given point and redraws the map. It reuses the GPS cache when
 * that cache covers the point. It clears the selection and the spot list, fills the list from the
 * cache or the network, and records it in the general cache. Then it calls renderAll with the rest
 * of the shared screen state.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.WaterSpotCache
import com.belnorex.fishing.data.WaterSpotFeature
import com.belnorex.fishing.data.fetchWaterSpots

internal suspend fun loadSpotsAtPoint(
    lat: Double,
    lng: Double,
    context: Context,
    onSpotClick: (SpotMarkerResponse) -> Unit,
    isLoadingState: MutableState<Boolean>,
    selectedSpotState: MutableState<SpotCenter?>,
    waterSpotsState: MutableState<List<WaterSpotFeature>>,
    aMapState: MutableState<AMap?>,
    spotMarkersState: MutableState<List<SpotMarkerResponse>>,
    selectedLevelsState: MutableState<Set<String>>,
    targetMarkerState: MutableState<Marker?>,
    myLocationMarkerState: MutableState<Marker?>,
    showSpotsState: MutableState<Boolean>,
    selectedStructureSpotState: MutableState<SpotMarkerResponse?>,
    mapZoomState: MutableFloatState
) {
    // The selection and list are reset before loading, so renderAll below always gets a null
    // selected spot.
    isLoadingState.value = true; selectedSpotState.value = null; waterSpotsState.value = emptyList()
    // Reuse cached GPS spots when the point is close enough, otherwise fetch them.
    if (WaterSpotCache.gpsHit(lat, lng, 20.0)) waterSpotsState.value = WaterSpotCache.gpsSpots
    else { waterSpotsState.value = fetchWaterSpots(lat, lng, 50.0); WaterSpotCache.saveGps(waterSpotsState.value, lat, lng, 50.0) }
    // Whatever the source, the list also goes into the general cache with radius 20.0.
    WaterSpotCache.save(waterSpotsState.value, lat, lng, 20.0)
    // The map must be set here, because the !! throws otherwise.
    renderAll(aMapState.value!!, context, waterSpotsState.value, spotMarkersState.value, selectedLevelsState.value, targetMarkerState.value?.position, myLocationMarkerState.value, LocationStore, selectedSpotState.value, showSpotsState.value, onSpotClick, selectedStructureSpotState.value, mapZoom = mapZoomState.value)
    // If the fetch or render throws, the loading flag stays true.
    isLoadingState.value = false
}
