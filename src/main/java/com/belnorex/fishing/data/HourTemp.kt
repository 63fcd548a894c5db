/*
 * Plain value holder for one hour's time, integer temperature, daytime flag and optional text.
 */
package com.belnorex.fishing.data

data class HourTemp(
    val time: String,
    val temp: Int,
    val isDaytime: Boolean,
    val text: String = ""
)
