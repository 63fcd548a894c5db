package com.belnorex.fishing

/**
 * Same as the other home callback: always navigates to Route.Home with no arguments.
 */
internal class AppRootToHome34(private val navigate: (Route) -> Unit) : () -> Unit {
    override fun invoke() {
        navigate(Route.Home)
    }
}
