/*
 * Calling it hands Route.Profile to the injected navigate function.
 */
package com.belnorex.fishing

internal class AppRootNavProfileFromSettings(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Profile)
    }
}
