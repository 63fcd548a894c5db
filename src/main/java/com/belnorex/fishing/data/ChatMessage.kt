/*
 * Holds one chat message with sender id, nickname, avatar and content, and msgType defaults to
 * "text".
 */
package com.belnorex.fishing.data

data class ChatMessage(
    val id: Long = 0L,
    val from: String = "",
    val fromNickname: String = "",
    val fromAvatar: String = "",
    val content: String = "",
    val msgType: String = "text",
    val createdAt: Long = 0L
)
