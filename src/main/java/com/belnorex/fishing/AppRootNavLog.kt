/*
 * A no-argument callback that sends Route.Log to the navigate function.
 */
package com.belnorex.fishing

internal class AppRootNavLog(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Log)
    }
}
