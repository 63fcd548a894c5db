package com.belnorex.fishing.data

/** 群聊消息模型 */
data class GroupMessage(
    val id: Long = 0,
    val region: String = "",
    val userId: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val content: String = "",
    val msgType: String = "text",
    val createdAt: Long = 0
)
