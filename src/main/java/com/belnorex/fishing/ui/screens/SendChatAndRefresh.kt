/*
 * Sends a chat message to one peer and updates the displayed list. The path depends on whether the
 * socket is connected. Over the socket, the message is only appended locally. Otherwise it goes
 * through the HTTP call, and the list is rebuilt from the local database. Both paths may scroll to
 * the newest item, show a toast on errors, and clear the sending flag at the end.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.ChatMessage
import com.belnorex.fishing.data.ChatSocket
import com.belnorex.fishing.data.db.AppDatabase
import com.belnorex.fishing.data.fetchChatMessages
import com.belnorex.fishing.data.sendChatMessage
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendChatAndRefresh(
    peerId: String,
    content: String,
    msgType: String,
    token: String,
    db: AppDatabase,
    context: Context,
    messages: MutableState<List<ChatMessage>>,
    myId: MutableState<String>,
    listState: LazyListState,
    scope: CoroutineScope,
    sending: MutableState<Boolean>
) {
    try {
        // The locally appended copy gets a negative timestamp id, and the socket path never
        // replaces it here.
        if (ChatSocket.isConnected()) {
            // 发送 WebSocket 消息
            ChatSocket.send(peerId, content, msgType)
            // 先在本地添加自己发的消息
            messages.value = messages.value + ChatMessage(
                id = -System.currentTimeMillis(), // 临时 ID
                from = myId.value,
                content = content,
                msgType = msgType,
                createdAt = System.currentTimeMillis()
            )
            // 标记已读
            ChatSocket.sendRead(peerId)
        } else {
            // WebSocket 未连接时通过接口发送并刷新本地缓存
            sendChatMessage(token, peerId, content, msgType)
            // Refetching, upserting and cleaning before re-reading makes the shown list mirror
            // exactly what the cache holds.
            val fresh = fetchChatMessages(token, peerId)
            db.chatMessageDao().upsertAll(fresh.map { it.toEntity(peerId) })
            cleanupChatCache(db, peerId)
            messages.value = db.chatMessageDao().getByPeer(peerId).map { it.toChatMessage() }
        }
        scrollToLatestIfNearBottom(listState, scope)
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "发送失败", Toast.LENGTH_LONG).show()
    } finally {
        // Clearing in finally resets the flag even when any step throws.
        sending.value = false
    }
}
