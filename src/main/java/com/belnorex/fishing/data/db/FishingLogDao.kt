/*
 * Saves and reads fishing logs and their catch rows; getAllLogs emits a new list on every change
 * to fishing_logs, while the other reads run once as suspend calls.
 */
package com.belnorex.fishing.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FishingLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: FishingLogEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCatch(item: CatchItemEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCatches(items: List<CatchItemEntity>)

    /**
     * Date and time are text, so descending order is chronological only while they keep the
     * zero-padded yyyy-MM-dd and HH:mm form; id breaks ties.
     */
    @Query("SELECT * FROM fishing_logs ORDER BY date DESC, time DESC, id DESC")
    fun getAllLogs(): Flow<List<FishingLogEntity>>

    @Query("SELECT * FROM fishing_logs WHERE id = :id")
    suspend fun getLogById(id: Long): FishingLogEntity?

    @Query("SELECT * FROM catch_items WHERE logId = :logId")
    suspend fun getCatchByLogId(logId: Long): List<CatchItemEntity>

    @Delete
    suspend fun deleteLog(log: FishingLogEntity)

    @Query("DELETE FROM catch_items WHERE logId = :logId")
    suspend fun deleteCatchesByLogId(logId: Long)
}
