package com.belnorex.fishing.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.belnorex.fishing.data.CoordTransform
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.WaterSpotFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/** 水域等级颜色（ARGB）：S 红、A 橙、B 蓝、C 灰 */
internal val LEVEL_COLORS: Map<String, Long> = mapOf(
    "S" to 0xFFE53935, "A" to 0xFFFB8C00, "B" to 0xFF1E88E5, "C" to 0xFF78909C,
)

/** 水域中心（WGS-84，服务端坐标）：第一个环各点的平均值；coords 为 [lng, lat] */
internal val WaterSpotFeature.wgsLat: Double
    get() = coords.firstOrNull()?.takeIf { it.isNotEmpty() }?.map { it[1] }?.average() ?: 0.0
internal val WaterSpotFeature.wgsLng: Double
    get() = coords.firstOrNull()?.takeIf { it.isNotEmpty() }?.map { it[0] }?.average() ?: 0.0

/** 地图上的结构钓点标注：钓点 → Marker（换图标用），Marker → 钓点（点击用） */
internal val spotMarkerRefs = mutableMapOf<SpotMarkerResponse, Marker>()
internal val spotMarkersByMarker = mutableMapOf<Marker, SpotMarkerResponse>()
/** 当前绘制的水域多边形（点击地图时据此选中水域）与河道线 */
internal val waterPolygons = mutableMapOf<Polygon, WaterSpotFeature>()
internal val waterLines = mutableListOf<Polyline>()

/** 钓点标注分批添加，每批之间让出主线程 */
private const val SPOT_BATCH_SIZE = 40
private var spotBatchJob: Job? = null

internal fun cancelSpotBatch() {
    spotBatchJob?.cancel()
    spotBatchJob = null
}

/**
 * 重绘水域多边形（只画 selectedLevels 中的等级）与结构钓点标注，更新我的位置标记。
 * 钓点标注从目标点（没有目标点时从当前有效位置）由近到远分批添加。
 */
internal fun renderAll(
    aMap: AMap,
    context: Context,
    waterSpots: List<WaterSpotFeature>,
    spotMarkers: List<SpotMarkerResponse>,
    selectedLevels: Set<String>,
    targetPos: LatLng?,
    myLocationMarker: Marker?,
    locationStore: LocationStore,
    selectedSpot: SpotCenter?,
    showSpots: Boolean,
    onSpotClick: (SpotMarkerResponse) -> Unit,
    selectedStructureSpot: SpotMarkerResponse?,
    mapZoom: Float,
) {
    cancelSpotBatch()
    waterPolygons.keys.forEach { it.remove() }; waterPolygons.clear()
    waterLines.forEach { it.remove() }; waterLines.clear()
    spotMarkerRefs.values.forEach { it.remove() }
    spotMarkerRefs.clear(); spotMarkersByMarker.clear()

    val (myLat, myLng) = CoordTransform.wgs84ToGcj02(locationStore.effectiveLat, locationStore.effectiveLng)
    myLocationMarker?.position = LatLng(myLat, myLng)

    val stroke = if (mapZoom >= 14f) 4f else 2f
    waterSpots.filter { it.level in selectedLevels }.forEach { spot ->
        val color = (LEVEL_COLORS[spot.level] ?: 0xFF9E9E9E).toInt()
        val selected = selectedSpot?.spot == spot
        val fill = (color and 0x00FFFFFF) or (if (selected) 0x80000000.toInt() else 0x40000000)
        spot.coords.forEach { ring ->
            val points = ring.map { p -> CoordTransform.wgs84ToGcj02(p[1], p[0]).let { LatLng(it.first, it.second) } }
            if (spot.geomType == "LineString") {
                waterLines += aMap.addPolyline(PolylineOptions().addAll(points).color(color).width(stroke * 2))
            } else {
                val polygon = aMap.addPolygon(PolygonOptions().addAll(points).fillColor(fill)
                    .strokeColor(if (spot.`protected`) 0xFFEF4444.toInt() else color)
                    .strokeWidth(if (selected) stroke * 2 else stroke))
                waterPolygons[polygon] = spot
            }
        }
    }

    aMap.setOnMarkerClickListener { marker ->
        spotMarkersByMarker[marker]?.let { onSpotClick(it); true } ?: false
    }
    if (!showSpots) return
    val (refLat, refLng) = targetPos?.let { CoordTransform.gcj02ToWgs84(it.latitude, it.longitude) }
        ?: Pair(locationStore.effectiveLat, locationStore.effectiveLng)
    val ordered = (spotMarkers + listOfNotNull(selectedStructureSpot)).distinct()
        .sortedWith(NearestSpotComparator(refLat, refLng))
    spotBatchJob = CoroutineScope(Dispatchers.Main).launch {
        ordered.chunked(SPOT_BATCH_SIZE).forEach { batch ->
            // Spots already drawn (e.g. a lure spot refreshed meanwhile) keep their marker.
            batch.filter { it !in spotMarkerRefs }.forEach { spot ->
                addSpotMarker(aMap, spot, spotMarkerIcon(context, spot, selectedStructureSpot, emptyList()))
            }
            yield()
        }
    }
}

private fun addSpotMarker(aMap: AMap, spot: SpotMarkerResponse, icon: BitmapDescriptor) {
    val (gLat, gLng) = CoordTransform.wgs84ToGcj02(spot.lat, spot.lng)
    val marker = aMap.addMarker(MarkerOptions().position(LatLng(gLat, gLng))
        .title(spotDisplayName(spot)).snippet(spot.no).icon(icon))
    spotMarkerRefs[spot] = marker
    spotMarkersByMarker[marker] = spot
}

/** 选中 → 红；在路亚行程中 → 橙色带序号；可能禁钓 → 灰；其余 → 主色 */
private fun spotMarkerIcon(
    context: Context,
    spot: SpotMarkerResponse,
    selected: SpotMarkerResponse?,
    lureSpots: List<SpotMarkerResponse>,
): BitmapDescriptor {
    val idx = lureSpots.indexOf(spot)
    val color = when {
        spot == selected -> 0xFFE53935
        idx >= 0 -> 0xFFFF9F40
        spot.mayBeProhibited -> 0xFF9E9E9E
        else -> 0xFF2E7D96
    }.toInt()
    val size = (26 * context.resources.displayMetrics.density).toInt().coerceAtLeast(8)
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    if (idx >= 0) {
        paint.color = android.graphics.Color.WHITE
        paint.textSize = size * 0.6f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("${idx + 1}", size / 2f, size * 0.72f, paint)
    }
    return BitmapDescriptorFactory.fromBitmap(bmp)
}

/** 按选中状态与路亚行程顺序重画一个钓点的图标；钓点还没有标注时补上 */
internal fun refreshSpotMarkerIcon(
    aMap: AMap,
    context: Context,
    spot: SpotMarkerResponse,
    selected: SpotMarkerResponse?,
    lureSpots: List<SpotMarkerResponse>,
) {
    val icon = spotMarkerIcon(context, spot, selected, lureSpots)
    spotMarkerRefs[spot]?.setIcon(icon) ?: addSpotMarker(aMap, spot, icon)
}

/** 移到某等级第 idx 个水域（由近到远）并选中它；SpotCenter 存地图（GCJ-02）坐标 */
internal fun navigateToLevelSpot(
    levelGroups: Map<String, LevelGroup>,
    aMapState: MutableState<AMap?>,
    selectedSpotState: MutableState<SpotCenter?>,
    level: String,
    idx: Int,
) {
    val spot = levelGroups[level]?.spots?.getOrNull(idx) ?: return
    val (gLat, gLng) = CoordTransform.wgs84ToGcj02(spot.wgsLat, spot.wgsLng)
    aMapState.value?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(gLat, gLng), 14f))
    selectedSpotState.value = SpotCenter(spot, gLat, gLng)
}
