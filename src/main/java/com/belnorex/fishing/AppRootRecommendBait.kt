/*
 * Starts a recommendation in SpotNavigation with MODE_BAIT, the given scope mode and the radius as
 * randomRadiusKm, then navigates to Route.Map; no lure count is passed here.
 */
package com.belnorex.fishing

import com.belnorex.fishing.data.SpotNavigation

internal class AppRootRecommendBait(private val navigate: (Route) -> Unit) : (String, Double) -> Unit {
    override fun invoke(scopeMode: String, radiusKm: Double) {
        SpotNavigation.startRecommend(mode = SpotNavigation.MODE_BAIT, scopeMode = scopeMode, randomRadiusKm = radiusKm)
        navigate(Route.Map)
    }
}
