/*
 * Calls SpotNavigation.startSpotNo with the given spot number, then navigates to Route.Map; the
 * spot number travels only through SpotNavigation, never inside the route.
 */
package com.belnorex.fishing

import com.belnorex.fishing.data.SpotNavigation

internal class AppRootCommunitySpotNo(private val navigate: (Route) -> Unit) : (String) -> Unit {
    override fun invoke(spotNo: String) {
        SpotNavigation.startSpotNo(spotNo)
        navigate(Route.Map)
    }
}
