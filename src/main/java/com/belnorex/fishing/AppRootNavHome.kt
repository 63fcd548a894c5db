/*
 * A no-argument callback where each invocation passes Route.Home to navigate.
 */
package com.belnorex.fishing

internal class AppRootNavHome(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Home)
    }
}
