package com.belnorex.fishing

import com.belnorex.fishing.data.SpotNavigation

/**
 * Like the bait callback, but the LURE scene also passes the target fish.
 */
internal class AppRootRecommendLure33(private val navigate: (Route) -> Unit) : (Int, String, Double) -> Unit {
    override fun invoke(targetFish: Int, scopeMode: String, radiusKm: Double) {
        SpotNavigation.startRecommend(scene = "LURE", targetFish = targetFish, scopeMode = scopeMode, radiusKm = radiusKm)
        navigate(Route.Map)
    }
}
