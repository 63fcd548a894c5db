package com.belnorex.fishing

import com.belnorex.fishing.data.SpotNavigation

/**
 * Records a BAIT recommendation with scope and radius, then opens the map.
 */
internal class AppRootRecommendBait32(private val navigate: (Route) -> Unit) : (String, Double) -> Unit {
    override fun invoke(scopeMode: String, radiusKm: Double) {
        SpotNavigation.startRecommend(scene = "BAIT", scopeMode = scopeMode, radiusKm = radiusKm)
        navigate(Route.Map)
    }
}
