/*
 * A no-argument callback that sends Route.Auth to the injected navigate function.
 */
package com.belnorex.fishing

internal class AppRootNavAuth(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Auth)
    }
}
