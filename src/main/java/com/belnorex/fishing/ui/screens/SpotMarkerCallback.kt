package com.belnorex.fishing.ui.screens

import com.amap.api.maps.AMap
import com.belnorex.fishing.data.SpotMarkerResponse

// Selects the marker once the camera animation ends, whether it finished or was cancelled.
class SpotMarkerCallback(
    private val setSelectedSpotMarker: (SpotMarkerResponse) -> Unit,
    private val sm: SpotMarkerResponse
) : AMap.CancelableCallback {
    /**
     * Both outcomes pass the same captured sm, so repeated calls set the same marker.
     */
    override fun onCancel() {
        setSelectedSpotMarker(sm)
    }
    override fun onFinish() {
        setSelectedSpotMarker(sm)
    }

}
