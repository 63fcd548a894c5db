/*
 * Same two steps as the community spot callback: SpotNavigation.startSpotNo with the given number
 * first, then navigation to Route.Map.
 */
package com.belnorex.fishing

import com.belnorex.fishing.data.SpotNavigation

internal class AppRootPostDetailSpotNo(private val navigate: (Route) -> Unit) : (String) -> Unit {
    override fun invoke(spotNo: String) {
        SpotNavigation.startSpotNo(spotNo)
        navigate(Route.Map)
    }
}
