/*
 * Reads, writes and trims the locally cached chat messages, which are keyed by server id and
 * grouped by peer.
 */
package com.belnorex.fishing.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatMessageDao {
    @Query("SELECT * FROM chat_messages WHERE peerId = :peerId ORDER BY serverId ASC")
    suspend fun getByPeer(peerId: String): List<ChatMessageEntity>

    /**
     * Used with deleteOld to trim a peer's history: keep = 50 returns the 50 highest serverIds,
     * and passing them to deleteOld removes the rest.
     */
    @Query("SELECT serverId FROM chat_messages WHERE peerId = :peerId ORDER BY serverId DESC LIMIT :keep")
    suspend fun getRecentIds(peerId: String, keep: Int): List<Long>

    @Query("DELETE FROM chat_messages WHERE peerId = :peerId AND serverId NOT IN (:keepIds)")
    suspend fun deleteOld(peerId: String, keepIds: List<Long>)

    @Query("DELETE FROM chat_messages")
    suspend fun clearAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<ChatMessageEntity>)
}
