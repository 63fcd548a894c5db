/*
 * Sets a tapped map point as the manual location and rebuilds the water spots around it. The point
 * arrives in GCJ-02; its WGS-84 conversion is what gets stored and fetched, while reverse
 * geocoding uses the raw GCJ-02 point. The run changes shared Compose states and global stores in
 * a fixed order, then redraws the map with renderAll.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.belnorex.fishing.data.CoordTransform
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.WaterSpotCache
import com.belnorex.fishing.data.WaterSpotFeature
import com.belnorex.fishing.data.WeatherCache
import com.belnorex.fishing.data.fetchWaterSpots
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * GCJ-02 转 WGS-84 + 逆地理 + 清缓存 + 重算水域 + 渲染 + Toast。
 */
internal class ManualLocationSetter(
    private val pos: LatLng,
    private val context: Context,
    private val mapOnSpotClick: (SpotMarkerResponse) -> Unit,
    private val isManualPin: MutableState<Boolean>,
    private val waterSpots: MutableState<List<WaterSpotFeature>>,
    private val selectedSpot: MutableState<SpotCenter?>,
    private val isLoading: MutableState<Boolean>,
    private val aMap: MutableState<AMap?>,
    private val spotMarkers: MutableState<List<SpotMarkerResponse>>,
    private val selectedLevels: MutableState<Set<String>>,
    private val targetMarker: MutableState<Marker?>,
    private val myLocationMarker: MutableState<Marker?>,
    private val showSpots: MutableState<Boolean>,
    private val selectedStructureSpot: MutableState<SpotMarkerResponse?>,
    private val mapZoom: MutableFloatState,
) {
    /** 外层 scope.launch body */
    suspend fun run() {
        val (wgsLat, wgsLng) = CoordTransform.gcj02ToWgs84(pos.latitude, pos.longitude)
        // Geocoding runs on the IO dispatcher and returns the place name and province.
        val (name, prov) = withContext(Dispatchers.IO) {
            reverseGeocodeCity(context, pos.latitude, pos.longitude)
        }

        LocationStore.setManualLocation(name, prov, wgsLat, wgsLng)
        WeatherCache.clear()
        if (!isManualPin.value) {
            if (waterSpots.value.isNotEmpty()) {
                WaterSpotCache.saveGps(waterSpots.value, LocationStore.lat, LocationStore.lng, 20.0)
            }
        }
        WaterSpotCache.clear()
        // Emptying the list first removes the old spots before the new fetch.
        waterSpots.value = emptyList()
        isManualPin.value = true
        selectedSpot.value = null
        isLoading.value = true
        // Fetches a 50 radius around the WGS-84 point and caches it under the same center and
        // radius.
        waterSpots.value = fetchWaterSpots(wgsLat, wgsLng, 50.0)
        WaterSpotCache.save(waterSpots.value, wgsLat, wgsLng, 50.0)
        renderAll(
            checkNotNull(aMap.value),
            context,
            waterSpots.value,
            spotMarkers.value,
            selectedLevels.value,
            targetMarker.value?.position,
            myLocationMarker.value,
            LocationStore,
            selectedSpot.value,
            showSpots.value,
            mapOnSpotClick,
            selectedStructureSpot.value,
            mapZoom = mapZoom.floatValue,
        )
        isLoading.value = false
        Toast.makeText(context, "已设为定位: $name", Toast.LENGTH_SHORT).show()
    }
}
