/*
 * Invoking it navigates to Route.WeatherDetail through the injected callback.
 */
package com.belnorex.fishing

internal class AppRootNavWeatherDetail(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigate(Route.WeatherDetail)
    }
}
