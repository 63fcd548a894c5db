/*
 * Long-press handler that fills the report/block target for another user's message. Long-pressing
 * your own message leaves the state unchanged.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.ChatMessage

internal class ChatMessageBlockAction(
    private val isMine: Boolean,
    private val msg: ChatMessage,
    private val blockMenuTarget: MutableState<ReportBlockTarget?>
) : () -> Unit {
    override fun invoke() {
        if (!isMine) {
            // The snapshot is the message content, and image messages get a fixed prefix before
            // it.
            blockMenuTarget.value = ReportBlockTarget(
                targetType = "chat_message",
                targetId = msg.id.toString(),
                userId = msg.from,
                nickname = msg.fromNickname,
                snapshot = if (msg.msgType == "image") "[图片]${msg.content}" else msg.content
            )
        }
    }
}
