/*
 * Holds a list of water spots alongside a list of distances in kilometres.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.WaterSpotFeature

internal data class LevelGroup(
    val spots: List<WaterSpotFeature>,
    val distancesKm: List<Double>,
)
