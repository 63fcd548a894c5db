/*
 * Each call passes Route.Spots to the supplied navigate function.
 */
package com.belnorex.fishing

internal class AppRootNavSpots(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.Spots)
    }
}
