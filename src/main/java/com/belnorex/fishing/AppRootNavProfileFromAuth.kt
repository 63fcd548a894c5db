/*
 * Each invocation forwards Route.Profile to navigate, the same as AppRootNavProfile.
 */
package com.belnorex.fishing

internal class AppRootNavProfileFromAuth(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Profile)
    }
}
