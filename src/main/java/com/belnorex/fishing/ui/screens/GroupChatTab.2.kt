package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.GroupRegionMatch
import com.belnorex.fishing.data.LocationHelper
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.RegionNode
import com.belnorex.fishing.data.fetchGroupCities
import com.belnorex.fishing.data.fetchGroupDistricts
import com.belnorex.fishing.data.fetchGroupProvinces
import com.belnorex.fishing.data.fetchGroupRegionByLocation
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readProvinces(p: MutableState<List<RegionNode>>): List<RegionNode> = p.value
private fun readCities(s: MutableState<List<RegionNode>>): List<RegionNode> = s.value
private fun readDistricts(t: MutableState<List<RegionNode>>): List<RegionNode> = t.value

private fun selectedIndex(s: MutableIntState): Int = s.intValue

private fun isLocating(s: MutableState<Boolean>): Boolean = s.value
private fun setLocating(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

// ─── Region picker helpers ────────────────────────────────────────────────────

/** 若已有经纬度，直接走逆地理确定区域；否则启动定位后确定 */
private fun locateByCoordinates(
    scope: CoroutineScope,
    ctx: Context,
    onPick: (adcode: String, name: String) -> Unit,
    locating: MutableState<Boolean>
) {
    // A coordinate of exactly 0.0 counts as not yet located, so either value being zero triggers a
    // fresh location request.
    val hasCoords = LocationStore.lat != 0.0 && LocationStore.lng != 0.0
    if (hasCoords) {
        scope.launch {
            var match: GroupRegionMatch? = null
            try {
                match = fetchGroupRegionByLocation(LocationStore.lat, LocationStore.lng)
            } catch (_: Exception) {
                match = null
            }
            // Cleared before onPick or the toast, on success and on failure alike, so auto-locate
            // can be run again.
            setLocating(locating, false)
            val m = match
            if (m != null && m.adcode.isNotBlank()) {
                onPick(m.adcode, m.name)
            } else {
                Toast.makeText(ctx, "定位失败，请手动选择区域", Toast.LENGTH_SHORT).show()
            }
        }
    } else {
        LocationHelper.init(ctx)
        LocationHelper.addListener { success ->
            if (success) {
                scope.launch {
                    var match: GroupRegionMatch? = null
                    try {
                        match = fetchGroupRegionByLocation(LocationStore.lat, LocationStore.lng)
                    } catch (_: Exception) {
                        match = null
                    }
                    setLocating(locating, false)
                    val m = match
                    if (m != null && m.adcode.isNotBlank()) {
                        onPick(m.adcode, m.name)
                    } else {
                        Toast.makeText(ctx, "定位失败，请手动选择区域", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                // Shows the stored location error when there is one, otherwise the generic
                // message.
                setLocating(locating, false)
                Toast.makeText(
                    ctx,
                    LocationStore.error ?: "定位失败，请手动选择区域",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Runs after the listener is added, so the listener is already in place when a result is
        // reported.
        LocationHelper.startLocation()
    }
}

/**
 * 自动定位：定位得到的省/市/区 → 按名称匹配 adcode，找不到再回退经纬度逆地理
 */
private fun doAutoLocate(
    scope: CoroutineScope,
    locating: MutableState<Boolean>,
    onPick: (adcode: String, name: String) -> Unit,
    ctx: Context
) {
    // Guards against a second tap while a lookup is running; every path below clears the flag
    // exactly once before picking or showing a toast.
    if (isLocating(locating)) return
    setLocating(locating, true)

    val prov = LocationStore.province
    val cityName = LocationStore.city
    val distName = LocationStore.district

    // Only province and district are required; a blank city simply fails to match below and falls
    // back to coordinates.
    if (prov.isBlank() || distName.isBlank()) {
        locateByCoordinates(scope, ctx, onPick, locating)
        return
    }

    scope.launch {
        var match: Pair<String, String>? = null
        try {
            match = resolveRegionByName(prov, cityName, distName)
        } catch (_: Exception) {
            match = null
        }
        val m = match
        if (m != null) {
            setLocating(locating, false)
            onPick(m.first, m.second)
        } else {
            // The flag stays set here because locateByCoordinates clears it in each of its
            // branches.
            locateByCoordinates(scope, ctx, onPick, locating)
        }
    }
}


/** 按定位返回的省份/城市/区/县名称，在区域树中匹配对应 adcode */
private suspend fun resolveRegionByName(
    provName: String,
    cityName: String,
    districtName: String
): Pair<String, String>? {
    return try {
        val provinces = fetchGroupProvinces()
        // A miss at any level returns null, and so does an exception, which sends the caller to
        // the coordinate lookup.
        val prov = provinces.firstOrNull { normalizeRegionName(it.name) == normalizeRegionName(provName) } ?: return null
        val cities = fetchGroupCities(prov.adcode)
        val city = cities.firstOrNull { normalizeRegionName(it.name) == normalizeRegionName(cityName) } ?: return null
        val districts = fetchGroupDistricts(city.adcode)
        // A city with no districts resolves to the city itself.
        if (districts.isEmpty()) return Pair(city.adcode, city.name)
        val dist = districts.firstOrNull { normalizeRegionName(it.name) == normalizeRegionName(districtName) } ?: return null
        Pair(dist.adcode, dist.name)
    } catch (_: Exception) {
        null
    }
}

/** 去掉首尾空白及“省/市/区/县”后缀，便于名称比较 */
private fun normalizeRegionName(name: String): String = name.trim()
    .removeSuffix("省").removeSuffix("市").removeSuffix("区").removeSuffix("县")

// ─── Group time formatting ────────────────────────────────────────────────────

internal fun formatGroupTime(ts: Long): String {
    // Zero or negative timestamps give an empty string.
    if (ts <= 0) return ""
    val cal = Calendar.getInstance()
    val now = Calendar.getInstance()
    cal.timeInMillis = ts
    val today = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(ts))
    if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    ) return today
    // Calendar rolls the year back, so on Jan 1 a Dec 31 timestamp still shows as yesterday.
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
        cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
    ) return "昨天 $today"
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ts))
}
