/*
 * Each call builds a new Route.CreateLog with its default arguments and navigates there.
 */
package com.belnorex.fishing

internal class AppRootNavCreateLog(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.CreateLog())
    }
}
