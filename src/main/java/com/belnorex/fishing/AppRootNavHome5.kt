/*
 * Like AppRootNavHome, it sends Route.Home to navigate on every call.
 */
package com.belnorex.fishing

internal class AppRootNavHome5(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Home)
    }
}
