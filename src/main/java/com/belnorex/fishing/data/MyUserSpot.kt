/*
 * Describes one user's spot: coordinates, direction, method, fish, province, creation time and
 * likes.
 */
package com.belnorex.fishing.data

data class MyUserSpot(
    val no: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val direction: String = "",
    val method: String = "",
    val fish: List<String> = emptyList(),
    val province: String = "",
    val createdAt: Long = 0L,
    val likes: Long = 0L,
)
