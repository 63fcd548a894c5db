/*
 * No-argument callback object that, when invoked, passes Route.Spots to the supplied navigate
 * function.
 */
package com.belnorex.fishing

internal class AppRootProfileToSpots(private val navigate: (Route) -> Unit) : () -> Unit {
    override fun invoke() {
        navigate(Route.Spots)
    }
}
