/*
 * A no-argument callback that sends Route.Profile to the navigate function.
 */
package com.belnorex.fishing

internal class AppRootNavProfile(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Profile)
    }
}
