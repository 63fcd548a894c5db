/*
 * File-private callback object that passes Route.Auth to the supplied navigate function when
 * invoked.
 */
package com.belnorex.fishing

private class AppRootCommunityToAuth(private val navigate: (Route) -> Unit) : () -> Unit {
    override fun invoke() {
        navigate(Route.Auth)
    }
}
