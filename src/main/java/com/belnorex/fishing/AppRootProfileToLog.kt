/*
 * No-argument callback object that, when invoked, passes Route.Log to the supplied navigate
 * function.
 */
package com.belnorex.fishing

internal class AppRootProfileToLog(private val navigate: (Route) -> Unit) : () -> Unit {
    override fun invoke() {
        navigate(Route.Log)
    }
}
