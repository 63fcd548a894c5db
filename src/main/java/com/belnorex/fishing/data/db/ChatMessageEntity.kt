/*
 * Caches one chat message per server-assigned id; upserting the same serverId replaces the earlier
 * row.
 */
package com.belnorex.fishing.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey val serverId: Long,
    val peerId: String = "",
    val from: String = "",
    val fromNickname: String = "",
    val content: String = "",
    val msgType: String = "text",
    val createdAt: Long = 0
)
