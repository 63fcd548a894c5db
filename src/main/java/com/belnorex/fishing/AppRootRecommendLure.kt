package com.belnorex.fishing

import com.belnorex.fishing.data.SpotNavigation

/**
 * Like the bait callback, but the LURE mode also passes the number of spots.
 */
internal class AppRootRecommendLure(private val navigate: (Route) -> Unit) : (Int, String, Double) -> Unit {
    override fun invoke(lureCount: Int, scopeMode: String, radiusKm: Double) {
        SpotNavigation.startRecommend(mode = SpotNavigation.MODE_LURE, lureCount = lureCount, scopeMode = scopeMode, randomRadiusKm = radiusKm)
        navigate(Route.Map)
    }
}
