/*
 * Process-wide holder for the latest data and analysis; clear() nulls both together.
 */
package com.belnorex.fishing.data

object WeatherCache {
    var data: WeatherDataResult? = null
    var analysis: WeatherAnalysis? = null

    fun clear() {
        data = null
        analysis = null
    }
}
