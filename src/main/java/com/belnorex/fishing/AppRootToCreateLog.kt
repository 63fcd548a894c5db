/*
 * File-private callback that navigates to a Route.CreateLog built with no arguments, so only its
 * defaults apply.
 */
package com.belnorex.fishing

private class AppRootToCreateLog(private val navigate: (Route) -> Unit) : () -> Unit {
    override fun invoke() {
        navigate(Route.CreateLog())
    }
}
