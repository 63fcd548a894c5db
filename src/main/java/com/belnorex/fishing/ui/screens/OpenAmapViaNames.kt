/*
 * Exposes spotDisplayName as a function object that maps a spot to its display text.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.SpotMarkerResponse

object OpenAmapViaNames : (SpotMarkerResponse) -> CharSequence {
    override fun invoke(spot: SpotMarkerResponse): CharSequence {
        return spotDisplayName(spot)
    }
}
