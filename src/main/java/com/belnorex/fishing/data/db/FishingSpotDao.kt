/*
 * Stores and reads saved fishing spots; getAllSpots emits the newest-created spots first and
 * re-emits whenever the table changes, and insertSpot replaces any spot with the same primary key.
 */
package com.belnorex.fishing.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FishingSpotDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSpot(spot: FishingSpotEntity): Long

    @Query("SELECT * FROM fishing_spots ORDER BY createdAt DESC")
    fun getAllSpots(): Flow<List<FishingSpotEntity>>

    @Query("SELECT * FROM fishing_spots WHERE id = :id")
    suspend fun getSpotById(id: Long): FishingSpotEntity?

    @Delete
    suspend fun deleteSpot(spot: FishingSpotEntity)
}
