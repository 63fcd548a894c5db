/*
 * Invoking it sends Route.Profile to navigate and does nothing else.
 */
package com.belnorex.fishing

internal class AppRootNavProfileOnLoggedOut(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Profile)
    }
}
