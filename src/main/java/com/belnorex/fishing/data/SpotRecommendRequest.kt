package com.belnorex.fishing.data

/**
 * 钓点推荐请求。
 */
data class SpotRecommendRequest(
    val mode: String,
    val lureCount: Int,
    val scopeMode: String,
    val randomRadiusKm: Double,
)
