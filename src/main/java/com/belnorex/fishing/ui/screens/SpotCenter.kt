package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.WaterSpotFeature

/** 鱼点及其中心点坐标 */
internal data class SpotCenter(val spot: WaterSpotFeature, val lat: Double, val lng: Double)
