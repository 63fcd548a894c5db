/*
 * Room row for one fishing spot: location names, coordinates, cover photo and creation time.
 */
package com.belnorex.fishing.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "fishing_spots")
data class FishingSpotEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val city: String,
    val district: String,
    val latitude: Double,
    val longitude: Double,
    val coverPhotoUri: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
