/*
 * Keeps water spot lists in a process-wide singleton so that lookups near an earlier position can
 * skip a new query. There are two separate caches, one for the map and one for GPS. Each holds a
 * list together with the center and radius it was fetched for. hit and gpsHit allow reuse only
 * when the radius matches and the new point is under 5 km from the stored center. save and saveGps
 * overwrite that state.
 */
package com.belnorex.fishing.data

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** 钓鱼地点缓存：自动预加载结果 + 距离判定 */
object WaterSpotCache {
    var cachedResult: List<WaterSpotFeature>? = null
    
    // 钓点数据缓存（业务层结果）
    var spots: List<WaterSpotFeature> = emptyList()
    var queryLat: Double = 0.0
    var queryLng: Double = 0.0
    var queryRadius: Double = 0.0
    @Volatile
    var loading: Boolean = false
    var preLat: Double = 0.0
    var preLng: Double = 0.0

    /**
     * Fills both caches with a radius of 20.0, so a later hit or gpsHit matches only when it is
     * asked with exactly that radius.
     */
    fun setPreloadResult(result: List<WaterSpotFeature>, lat: Double, lng: Double) {
        cachedResult = result
        spots = result
        queryLat = lat
        queryLng = lng
        queryRadius = 20.0
        loading = false
        preLat = lat
        preLng = lng
        // GPS 缓存也一起填充
        gpsSpots = result
        gpsQueryLat = lat
        gpsQueryLng = lng
        gpsQueryRadius = 20.0
    }

    /**
     * Hands out the preload result only once: a second call returns null until setPreloadResult
     * runs again.
     */
    fun consume(): List<WaterSpotFeature>? {
        val r = cachedResult
        cachedResult = null
        return r
    }

    /** 清除缓存（用于强制刷新） */
    fun clear() {
        // queryLat, queryLng, queryRadius and the GPS cache are left unchanged; hit still returns
        // false because spots is now empty.
        spots = emptyList()
        cachedResult = null
        loading = false
    }

    /** GPS 独立缓存 */
    var gpsSpots: List<WaterSpotFeature> = emptyList()
    var gpsQueryLat: Double = 0.0
    var gpsQueryLng: Double = 0.0
    var gpsQueryRadius: Double = 20.0

    /** GPS 缓存命中：半径不变且距上次查询 < 5km → 复用 */
    fun gpsHit(lat: Double, lng: Double, radius: Double): Boolean {
        if (gpsSpots.isEmpty()) return false
        // This is an exact Double comparison, so 20.0 against 20.0000001 counts as a miss.
        if (radius != gpsQueryRadius) return false
        // Example: two points 0.04 degrees of latitude apart are about 4.4 km apart, so the cached
        // list is reused.
        return haversineKm(lat, lng, gpsQueryLat, gpsQueryLng) < 5.0
    }

    /** 写入 GPS 缓存 */
    fun saveGps(spots: List<WaterSpotFeature>, lat: Double, lng: Double, radius: Double) {
        gpsSpots = spots
        gpsQueryLat = lat
        gpsQueryLng = lng
        gpsQueryRadius = radius
    }

    /** 查地图用的缓存：半径不变且距上次查询 <5km → 复用，否则查地图 */
    fun hit(lat: Double, lng: Double, radius: Double): Boolean {
        if (spots.isEmpty()) return false
        if (radius != queryRadius) return false
        return haversineKm(lat, lng, queryLat, queryLng) < 5.0
    }

    /** 写入地图结果缓存 */
    fun save(spots: List<WaterSpotFeature>, lat: Double, lng: Double, radius: Double) {
        this.spots = spots
        queryLat = lat
        queryLng = lng
        queryRadius = radius
    }
}

/** 两点球面距离（km），WaterSpotCache 和各处按距离排序共用 */
internal fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val R = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2).let { it * it }
    // Haversine distance on a sphere of radius 6371 km; one degree of latitude works out to about
    // 111.2 km.
    return R * 2 * atan2(sqrt(a), sqrt(1 - a))
}
