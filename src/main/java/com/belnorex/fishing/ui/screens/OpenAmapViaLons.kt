/*
 * Passes a spot's lat and lng through CoordTransform.wgs84ToGcj02 and returns only the second
 * component of the result, as text.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.CoordTransform
import com.belnorex.fishing.data.SpotMarkerResponse

object OpenAmapViaLons : (SpotMarkerResponse) -> CharSequence {
    override fun invoke(spot: SpotMarkerResponse): CharSequence {
        val (_, gLng) = CoordTransform.wgs84ToGcj02(spot.lat, spot.lng)
        return gLng.toString()
    }
}
