/*
 * It also navigates to Route.Profile on every call and takes no argument.
 */
package com.belnorex.fishing

internal class AppRootNavProfileFromMyUploads(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Profile)
    }
}
