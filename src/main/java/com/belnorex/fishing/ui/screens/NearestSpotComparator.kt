package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.haversineKm

internal class NearestSpotComparator(
    private val effectiveLat: Double,
    private val effectiveLng: Double,
) : Comparator<SpotMarkerResponse> {
    /**
     * Orders spots by haversine distance in km from the fixed origin, nearest first.
     */
    override fun compare(p0: SpotMarkerResponse, p1: SpotMarkerResponse): Int {
        val d0 = haversineKm(effectiveLat, effectiveLng, p0.lat, p0.lng)
        val d1 = haversineKm(effectiveLat, effectiveLng, p1.lat, p1.lng)
        return compareValues(d0, d1)
    }
}
