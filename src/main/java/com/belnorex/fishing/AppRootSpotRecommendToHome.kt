/*
 * No-argument callback object that, when invoked, passes Route.Home to the supplied navigate
 * function.
 */
package com.belnorex.fishing

internal class AppRootSpotRecommendToHome(private val navigate: (Route) -> Unit) : () -> Unit {
    override fun invoke() {
        navigate(Route.Home)
    }
}
