/*
 * A no-argument callback where every call navigates to Route.Profile.
 */
package com.belnorex.fishing

internal class AppRootNavProfileOnAuthDone(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Profile)
    }
}
