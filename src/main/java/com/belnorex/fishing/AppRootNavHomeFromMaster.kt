/*
 * Calling it routes to Route.Home through the supplied navigate function.
 */
package com.belnorex.fishing

internal class AppRootNavHomeFromMaster(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Home)
    }
}
