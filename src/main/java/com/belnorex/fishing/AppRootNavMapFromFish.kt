/*
 * Same as AppRootNavMapFromAdviceFish: SpotNavigation.start(fish) runs before navigating to
 * Route.Map.
 */
package com.belnorex.fishing

import com.belnorex.fishing.data.SpotNavigation

internal class AppRootNavMapFromFish(
    private val navigate: (Route) -> Unit,
) : (String) -> Unit {
    override fun invoke(fish: String) {
        SpotNavigation.start(fish)
        navigate(Route.Map)
    }
}
