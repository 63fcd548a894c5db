package com.belnorex.fishing.ui.screens

/** 适宜度预测展示数据 */
internal data class SuitabilityDisplay(
    val score: Int,
    val level: String,
    val summary: String,
    val topFish: String,
    val topRate: Int,
)
