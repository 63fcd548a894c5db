/*
 * Handles socket JSON for an open chat: it keeps only message events from the current, unblocked
 * peer, appends each to the shown list, then stores it in the local database and may scroll to the
 * newest item.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.BlockedUsersStore
import com.belnorex.fishing.data.ChatMessage
import com.belnorex.fishing.data.db.AppDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class IncomingChatMessageHandler(
    private val peerId: String,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<ChatMessage>>,
    private val db: AppDatabase,
    private val listState: LazyListState
) : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) {
        // Events of other types, or with no type, are dropped.
        if (obj.optString("type", "") != "message") return
        val from = obj.optString("from", "")
        if (from != peerId || BlockedUsersStore.isBlocked(from)) return
        val newMsg = ChatMessage(
            obj.optLong("id"),
            from,
            obj.optString("fromNickname", ""),
            obj.optString("fromAvatar", ""),
            obj.optString("content", ""),
            obj.optString("msgType", "text"),
            obj.optLong("createdAt")
        )
        val current = messages.value
        // Assigning a new list object makes the state change visible to Compose, and the new
        // message always lands last.
        messages.value = current + newMsg
        scope.launch {
            db.chatMessageDao().upsertAll(listOf(newMsg.toEntity(peerId)))
            scrollToLatestIfNearBottom(listState, scope)
        }
    }
}
