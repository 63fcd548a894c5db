/*
 * Wraps a selection setter as a no-argument callback that clears the selected spot by passing
 * null.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.SpotMarkerResponse

internal class ClearSelectedSpotAction(
    private val setSelectedSpotMarker: (SpotMarkerResponse?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        setSelectedSpotMarker(null)
    }
}
