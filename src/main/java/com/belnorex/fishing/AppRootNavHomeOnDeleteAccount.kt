/*
 * Each invocation hands Route.Home to navigate and does nothing else.
 */
package com.belnorex.fishing

internal class AppRootNavHomeOnDeleteAccount(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Home)
    }
}
