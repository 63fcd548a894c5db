/*
 * Passes a spot's lat and lng through CoordTransform.wgs84ToGcj02 and returns only the first
 * component of the result, as text.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.CoordTransform
import com.belnorex.fishing.data.SpotMarkerResponse

object OpenAmapViaLats : (SpotMarkerResponse) -> CharSequence {
    override fun invoke(spot: SpotMarkerResponse): CharSequence {
        val (gLat, _) = CoordTransform.wgs84ToGcj02(spot.lat, spot.lng)
        return gLat.toString()
    }
}
