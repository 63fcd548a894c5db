/*
 * Groups one location's weather with hourly, forecast and tide lists; forecast and tideHourly
 * remain reassignable.
 */
package com.belnorex.fishing.data

data class WeatherDataResult(
    val weather: Weather,
    val hourly: List<HourTemp>,
    var forecast: List<ForecastDay>,
    var tideHourly: List<TideHourly> = emptyList()
)
