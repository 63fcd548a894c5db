/*
 * Requests fishing advice for a city with the currently selected method, giving up after fifteen
 * seconds.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.WeatherAnalysis
import com.belnorex.fishing.data.fetchFishingAdvice
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchAdvice(
    city: String,
    adviceMethod: MutableState<String>,
): WeatherAnalysis? {
    // A timeout yields null rather than throwing.
    return withTimeoutOrNull(15000L) { fetchFishingAdvice(city, adviceMethod.value) }
}
