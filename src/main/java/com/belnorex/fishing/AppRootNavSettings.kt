/*
 * A no-argument callback that sends Route.Settings to the navigate function.
 */
package com.belnorex.fishing

internal class AppRootNavSettings(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Settings)
    }
}
