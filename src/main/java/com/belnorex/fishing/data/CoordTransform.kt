/*
 * Converts coordinates between WGS-84 and GCJ-02, with latitude first in both arguments and
 * results. The forward direction adds an offset computed from two polynomial-and-sine series
 * around a reference point. The reverse direction has no formula; it runs the forward direction
 * repeatedly instead. Points outside a fixed latitude/longitude rectangle pass through unchanged
 * in both directions.
 */
package com.belnorex.fishing.data

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * WGS-84（服务器、GPS）与 GCJ-02（高德地图）互转，参数和结果都是纬度在前。
 * 中国境外的坐标不偏移，原样返回。
 */
object CoordTransform {
    // Krasovsky 1940 椭球
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    fun wgs84ToGcj02(lat: Double, lng: Double): Pair<Double, Double> {
        if (outOfChina(lat, lng)) return Pair(lat, lng)
        val (dLat, dLng) = offset(lat, lng)
        return Pair(lat + dLat, lng + dLng)
    }

    /** 正向偏移没有解析逆，从 GCJ 坐标出发迭代逼近，几次后误差已在毫米以下 */
    fun gcj02ToWgs84(lat: Double, lng: Double): Pair<Double, Double> {
        if (outOfChina(lat, lng)) return Pair(lat, lng)
        var wLat = lat
        var wLng = lng
        // Fixed-point iteration: each pass moves the guess by how far its forward image misses the
        // input, so the guess's GCJ image closes in on the given point. There are always five
        // passes and no convergence test.
        repeat(5) {
            val (gLat, gLng) = wgs84ToGcj02(wLat, wLng)
            wLat += lat - gLat
            wLng += lng - gLng
        }
        return Pair(wLat, wLng)
    }

    /**
     * This is a plain rectangle, not a border test. In the reverse direction it checks the GCJ
     * input, not the result.
     */
    private fun outOfChina(lat: Double, lng: Double): Boolean =
        lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

    private fun offset(lat: Double, lng: Double): Pair<Double, Double> {
        val x = lng - 105.0
        val y = lat - 35.0
        val radLat = lat / 180.0 * PI
        val s = sin(radLat)
        val magic = 1 - EE * s * s
        val sqrtMagic = sqrt(magic)
        // Turns the series values into degrees: latitude uses the meridian radius of curvature,
        // and longitude uses the prime-vertical radius times cos(lat).
        val dLat = transformLat(x, y) * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        val dLng = transformLon(x, y) * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        return Pair(dLat, dLng)
    }

    private fun transformLat(x: Double, y: Double): Double {
        var r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        r += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        r += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        r += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return r
    }

    private fun transformLon(x: Double, y: Double): Double {
        var r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        r += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        r += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        r += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return r
    }
}
