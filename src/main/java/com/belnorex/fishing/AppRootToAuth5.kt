package com.belnorex.fishing

/**
 * Another auth callback, which only forwards Route.Auth to navigate.
 */
internal class AppRootToAuth5(private val navigate: (Route) -> Unit) : () -> Unit {
    override fun invoke() {
        navigate(Route.Auth)
    }
}
