/*
 * Invoking it navigates to Route.MasterResult through the supplied navigate function.
 */
package com.belnorex.fishing

internal class AppRootNavMasterResult(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.MasterResult)
    }
}
