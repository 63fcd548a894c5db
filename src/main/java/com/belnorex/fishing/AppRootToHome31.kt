package com.belnorex.fishing

/**
 * Callback with no arguments that always navigates to the home route.
 */
internal class AppRootToHome31(private val navigate: (Route) -> Unit) : () -> Unit {
    override fun invoke() {
        navigate(Route.Home)
    }
}
