/*
 * Binds one spot to the toggle callback so it can serve as a no-argument click handler.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.SpotMarkerResponse

internal class ToggleLureSpotAction(
    private val toggleLureSpot: (SpotMarkerResponse) -> Unit,
    private val spot: SpotMarkerResponse,
) : () -> Unit {
    override fun invoke() {
        toggleLureSpot(spot)
    }
}
