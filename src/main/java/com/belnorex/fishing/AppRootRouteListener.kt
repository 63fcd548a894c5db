/*
 * Receives a Route and posts its assignment to routeState on the thread behind mainHandler.
 */
package com.belnorex.fishing

import android.os.Handler
import androidx.compose.runtime.MutableState

internal class AppRootRouteListener(
    private val mainHandler: Handler,
    private val routeState: MutableState<Route>,
) : (Route) -> Unit {
    override fun invoke(route: Route) {
        // The state changes later, when the posted block runs, and not before invoke returns.
        mainHandler.post { routeState.value = route }
    }
}
