/*
 * It behaves the same as AppRootNavHome, since every call navigates to Route.Home.
 */
package com.belnorex.fishing

internal class AppRootNavHome4(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Home)
    }
}
