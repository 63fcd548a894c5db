package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.haversineKm

internal class NearestLureSpotComparator(
    private val effectiveLat: Double,
    private val effectiveLng: Double,
) : Comparator<SpotMarkerResponse> {
    /**
     * Orders spots by haversine distance from the origin given at construction, nearest first.
     */
    override fun compare(a: SpotMarkerResponse, b: SpotMarkerResponse): Int {
        val d0 = haversineKm(effectiveLat, effectiveLng, a.lat, a.lng)
        val d1 = haversineKm(effectiveLat, effectiveLng, b.lat, b.lng)
        return compareValues(d0, d1)
    }
}
