/*
 * Stores a user's id, phone, nickname, avatar and creation time; every field has a default.
 */
package com.belnorex.fishing.data

data class UserProfile(
    val id: String = "",
    val phone: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val createdAt: Long = 0
)
