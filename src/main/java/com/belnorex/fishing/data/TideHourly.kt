/*
 * Holds one hourly tide sample; only date has a default, so hour, height and current are required.
 */
package com.belnorex.fishing.data

data class TideHourly(
    val date: String = "",
    val hour: String,
    val height: Double,
    val current: Double
)
