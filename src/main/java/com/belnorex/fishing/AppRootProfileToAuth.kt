/*
 * No-argument callback object that, when invoked, passes Route.Auth to the supplied navigate
 * function.
 */
package com.belnorex.fishing

internal class AppRootProfileToAuth(private val navigate: (Route) -> Unit) : () -> Unit {
    override fun invoke() {
        navigate(Route.Auth)
    }
}
