/*
 * Makes the current map center the app's manual location, then reloads the water spots around it
 * and redraws the map. It converts the center, looks up a name and address off the main thread,
 * stores them in LocationStore and clears the cached weather. Before replacing the spot list, it
 * may save the spots from the GPS location to the GPS cache. It then resets the spot state, moves
 * the target pin, fetches spots within 50.0 and renders everything. All the state arguments are
 * shared screen state that it reads and writes in this order, and it must run in a coroutine.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.belnorex.fishing.data.CoordTransform
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.WaterSpotCache
import com.belnorex.fishing.data.WaterSpotFeature
import com.belnorex.fishing.data.WeatherCache
import com.belnorex.fishing.data.fetchWaterSpots
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyManualLocation(
    context: Context,
    onSpotClick: (SpotMarkerResponse) -> Unit,
    centerLatState: MutableState<Double>,
    centerLngState: MutableState<Double>,
    isManualPinState: MutableState<Boolean>,
    waterSpotsState: MutableState<List<WaterSpotFeature>>,
    selectedSpotState: MutableState<SpotCenter?>,
    aMapState: MutableState<AMap?>,
    targetMarkerState: MutableState<Marker?>,
    pinBitmapState: MutableState<Bitmap?>,
    isLoadingState: MutableState<Boolean>,
    spotMarkersState: MutableState<List<SpotMarkerResponse>>,
    selectedLevelsState: MutableState<Set<String>>,
    myLocationMarkerState: MutableState<Marker?>,
    showSpotsState: MutableState<Boolean>,
    selectedStructureSpotState: MutableState<SpotMarkerResponse?>,
    mapZoomState: MutableFloatState
) {
    // The map center is in GCJ-02; the stored location and spot lookups use WGS-84.
    val gcjLat = centerLatState.value; val gcjLng = centerLngState.value
    val (wgsLat, wgsLng) = CoordTransform.gcj02ToWgs84(gcjLat, gcjLng)
    // The lookup gets the GCJ-02 center states, not the converted pair, and runs on Dispatchers.IO
    // before resuming on the caller's context.
    val (cName, cAddr) = withContext(Dispatchers.IO) { resolveLocationNames(context, centerLatState, centerLngState) }
    LocationStore.setManualLocation(cName, cAddr, wgsLat, wgsLng); WeatherCache.clear()
    // Spots are saved only when they came from the GPS location (no manual pin yet) and the list
    // is not empty, with radius 20.0, so loadSpotsAtPoint can reuse them.
    if (!isManualPinState.value && waterSpotsState.value.isNotEmpty()) WaterSpotCache.saveGps(waterSpotsState.value, LocationStore.lat, LocationStore.lng, 20.0)
    // isManualPinState is set only after the check above, so that check still sees the previous
    // mode.
    WaterSpotCache.clear(); waterSpotsState.value = emptyList(); isManualPinState.value = true; selectedSpotState.value = null
    // The old pin is removed first, so at most one target marker exists; it is placed at the
    // GCJ-02 center, and the whole step is skipped when no map is set.
    aMapState.value?.let { newAMap -> targetMarkerState.value?.remove(); targetMarkerState.value = newAMap.addMarker(MarkerOptions().position(LatLng(centerLatState.value, centerLngState.value)).icon(BitmapDescriptorFactory.fromBitmap(pinBitmapState.value)).title("目标钓点").draggable(true)) }
    isLoadingState.value = true
    // The fetch uses WGS-84 with radius 50.0, and the result goes into the general cache under the
    // same point and radius.
    waterSpotsState.value = fetchWaterSpots(wgsLat, wgsLng, 50.0); WaterSpotCache.save(waterSpotsState.value, wgsLat, wgsLng, 50.0)
    // This requires the map to be set: the !! throws where the pin step above would simply skip.
    renderAll(aMapState.value!!, context, waterSpotsState.value, spotMarkersState.value, selectedLevelsState.value, targetMarkerState.value?.position, myLocationMarkerState.value, LocationStore, selectedSpotState.value, showSpotsState.value, onSpotClick, selectedStructureSpotState.value, mapZoom = mapZoomState.value)
    // The loading flag is reset only if nothing above threw.
    isLoadingState.value = false
    Toast.makeText(context, "已设为定位: $cName", Toast.LENGTH_SHORT).show()
}
