/*
 * Fetches weather data for a city, returning null if it takes longer than fifteen seconds.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.WeatherDataResult
import com.belnorex.fishing.data.fetchWeatherData
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchWeather(city: String): WeatherDataResult? {
    return withTimeoutOrNull(15000L) { fetchWeatherData(city) }
}
