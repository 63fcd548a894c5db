/*
 * Immutable snapshot of conditions at one location, mixing numeric readings with preformatted text
 * fields.
 */
package com.belnorex.fishing.data

data class Weather(
    val city: String,
    val district: String,
    val address: String,
    val temp: Int,
    val condition: String,
    val sunrise: String,
    val sunset: String,
    val humidity: Int,
    val pressure: Int,
    val windLevel: Int,
    val windDir: String,
    val updatedAt: String
)
