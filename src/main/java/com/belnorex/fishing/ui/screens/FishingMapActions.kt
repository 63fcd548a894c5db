package com.belnorex.fishing.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.CoordTransform
import com.belnorex.fishing.data.LocationHelper
import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.WaterSpotCache
import com.belnorex.fishing.data.fetchSpotByNo
import kotlinx.coroutines.suspendCancellableCoroutine
import java.net.URLEncoder
import kotlin.coroutines.resume

/** 搜索结果：resultType 为 "spot_no"（钓点编号，spot 非空）或 "place"（水域名称）；坐标为 WGS-84 */
internal data class SearchResult(
    val resultType: String,
    val spot: SpotMarkerResponse?,
    val name: String,
    val lat: Double,
    val lng: Double,
)

/** 钓点编号（字母加数字，如 ZJ000001、U100001）→ 按编号查询；其余按名称在已加载的水域里查找 */
internal suspend fun smartSearch(q: String): List<SearchResult> {
    val code = q.trim().uppercase()
    if (Regex("^[A-Za-z]+\\d+$").matches(code)) {
        val spot = fetchSpotByNo(code) ?: return emptyList()
        return listOf(SearchResult("spot_no", spot, "${spotDisplayName(spot)} · ${spot.no}", spot.lat, spot.lng))
    }
    return (WaterSpotCache.spots + WaterSpotCache.gpsSpots).distinctBy { it.name }
        .filter { it.name.isNotBlank() && it.name.contains(q.trim()) }
        .map { SearchResult("place", null, it.name, it.wgsLat, it.wgsLng) }
}

/** 地图点（GCJ-02）逆地理 → (城市, 区县) */
internal suspend fun reverseGeocodeCity(context: Context, lat: Double, lng: Double): Pair<String, String> {
    val (wgsLat, wgsLng) = CoordTransform.gcj02ToWgs84(lat, lng)
    return suspendCancellableCoroutine { cont ->
        LocationHelper.callAmapRegeoApi(wgsLat, wgsLng) { city, district, _, _ ->
            if (cont.isActive) cont.resume(Pair(city, district))
        }
    }
}

/** 地图中心 → (城市, 区县) */
internal suspend fun resolveLocationNames(
    context: Context,
    centerLat: MutableState<Double>,
    centerLng: MutableState<Double>,
): Pair<String, String> = CenterGeocoder(context, centerLat, centerLng).run()

/** 名称 → 水域·类型 → 编号 */
internal fun spotDisplayName(spot: SpotMarkerResponse): String =
    listOf(spot.name, listOf(spot.waterName, spot.type).filter { it.isNotBlank() }.joinToString("·"), spot.no)
        .firstOrNull { it.isNotBlank() } ?: "钓点"

/** 从 (lat, lng) 出发，每次走向最近的下一个钓点 */
internal fun optimizeRouteOrder(lat: Double, lng: Double, spots: List<SpotMarkerResponse>): List<SpotMarkerResponse> {
    val left = spots.toMutableList()
    val route = mutableListOf<SpotMarkerResponse>()
    var curLat = lat
    var curLng = lng
    while (left.isNotEmpty()) {
        val next = left.minWith(NearestSpotComparator(curLat, curLng))
        route += next; left -= next
        curLat = next.lat; curLng = next.lng
    }
    return route
}

/** 高德地图 App 路线规划：最后一个钓点为终点，其余为途经点（GCJ-02，dev=0） */
internal fun openAmapMultiNavigation(context: Context, spots: List<SpotMarkerResponse>) {
    if (spots.isEmpty()) return
    fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    val dest = spots.last()
    val vias = spots.dropLast(1)
    val (dLat, dLng) = CoordTransform.wgs84ToGcj02(dest.lat, dest.lng)
    val uri = StringBuilder("amapuri://route/plan/?sourceApplication=${enc("钓鱼")}")
        .append("&dlat=$dLat&dlon=$dLng&dname=${enc(spotDisplayName(dest))}&dev=0&t=0")
    if (vias.isNotEmpty()) {
        uri.append("&vian=${vias.size}")
            .append("&vialons=${enc(vias.joinToString("|", transform = OpenAmapViaLons))}")
            .append("&vialats=${enc(vias.joinToString("|", transform = OpenAmapViaLats))}")
            .append("&vianames=${enc(vias.joinToString("|", transform = OpenAmapViaNames))}")
    }
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()))
        .setPackage("com.autonavi.minimap")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "请先安装高德地图", Toast.LENGTH_SHORT).show()
    }
}
