/*
 * Invoking it forwards Route.Auth to navigate, just as AppRootNavAuth does.
 */
package com.belnorex.fishing

internal class AppRootNavAuthFromSettings(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Auth)
    }
}
