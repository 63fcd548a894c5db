/*
 * No-argument callback object that, when invoked, passes Route.MyUploads to the supplied navigate
 * function.
 */
package com.belnorex.fishing

internal class AppRootProfileToMyUploads(private val navigate: (Route) -> Unit) : () -> Unit {
    override fun invoke() {
        navigate(Route.MyUploads)
    }
}
