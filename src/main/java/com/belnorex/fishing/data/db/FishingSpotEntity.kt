package com.belnorex.fishing.data.db

/**
 * createdAt defaults to the construction time in epoch milliseconds, not the save time.
 */
data class FishingSpotEntity(
    val id: Long = 0,
    val name: String,
    val city: String,
    val district: String,
    val latitude: Double,
    val longitude: Double,
    val coverPhotoUri: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
