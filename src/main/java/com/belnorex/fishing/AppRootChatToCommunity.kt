/*
 * No-argument callback object that, when invoked, passes Route.Community to the supplied navigate
 * function.
 */
package com.belnorex.fishing

internal class AppRootChatToCommunity(private val navigate: (Route) -> Unit) : () -> Unit {
    override fun invoke() {
        navigate(Route.Community)
    }
}
