/*
 * A suspend callback that fetches water spots for the coordinates fixed at construction.
 */
package com.belnorex.fishing

import com.belnorex.fishing.data.WaterSpotFeature
import com.belnorex.fishing.data.fetchWaterSpots
import kotlinx.coroutines.CoroutineScope

internal class AppRootWaterSpotsFetch(
    private val effectiveLat: Double,
    private val effectiveLng: Double,
) : suspend (CoroutineScope) -> List<WaterSpotFeature> {
    /**
     * The third argument is always 20.0, whatever scope is passed.
     */
    override suspend fun invoke(scope: CoroutineScope): List<WaterSpotFeature> =
        fetchWaterSpots(effectiveLat, effectiveLng, 20.0)
}
