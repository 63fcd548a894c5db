/*
 * Holds one community comment with the author's id, nickname and avatar, the text, createdAt and
 * ipLocation.
 */
package com.belnorex.fishing.data

data class CommunityComment(
    val id: Long = 0,
    val userId: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val content: String = "",
    val createdAt: Long = 0,
    val ipLocation: String = ""
)
