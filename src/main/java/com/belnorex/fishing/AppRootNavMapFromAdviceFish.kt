/*
 * Takes a fish string, passes it to SpotNavigation.start first, then navigates to Route.Map.
 */
package com.belnorex.fishing

import com.belnorex.fishing.data.SpotNavigation

internal class AppRootNavMapFromAdviceFish(
    private val navigate: (Route) -> Unit,
) : (String) -> Unit {
    override fun invoke(fish: String) {
        SpotNavigation.start(fish)
        navigate(Route.Map)
    }
}
