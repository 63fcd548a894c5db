/*
 * A no-argument callback where each call passes Route.Master to navigate.
 */
package com.belnorex.fishing

internal class AppRootNavMaster(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Master)
    }
}
