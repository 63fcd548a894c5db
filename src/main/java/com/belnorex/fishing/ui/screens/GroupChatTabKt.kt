package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.BlockedUsersStore
import com.belnorex.fishing.data.GroupMessage
import com.belnorex.fishing.data.blockUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun readString3(state: MutableState<String>): String = state.value

internal fun readMessages15(state: MutableState<List<GroupMessage>>): List<GroupMessage> = state.value

private fun readBoolean18(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean12(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInt9(state: MutableIntState): Int = state.intValue

internal fun readBoolean35(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean36(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString38(state: MutableState<String>): String = state.value

internal fun readString29(state: MutableState<String>): String = state.value

private fun readUri32(state: MutableState<Uri?>): Uri? = state.value

// Scrolls to the first item only when the list is already showing it or the one after it.
internal fun scrollToLatestIfNearBottom(listState: LazyListState, scope: CoroutineScope) {
    if (listState.firstVisibleItemIndex <= 1) {
        scope.launch { listState.animateScrollToItem(0) }
    }
}

private fun readString6(state: MutableState<String>): String = state.value

private fun readTarget22(state: MutableState<ReportBlockTarget?>): ReportBlockTarget? = state.value

private fun readTarget25(state: MutableState<ReportBlockTarget?>): ReportBlockTarget? = state.value

private fun doBlockUser(
    scope: CoroutineScope,
    context: Context,
    msgs: MutableState<List<GroupMessage>>,
    target: ReportBlockTarget,
) {
    // Without a signed-in token this returns before launching, so nothing changes and no toast is
    // shown.
    val token = AuthStore.token.value ?: return
    scope.launch {
        try {
            // The server call runs first. If it throws, the local blocked list and the message
            // list stay untouched and only the error toast appears.
            blockUser(token, target.userId)
            BlockedUsersStore.addLocal(context, target.userId)
            // Drops every loaded message from that user, not just the one reported, and writes a
            // new list back to the state.
            writeMessages16(msgs, readMessages15(msgs).filterNot { it.userId == target.userId })
            // A blank nickname falls back to a generic label in the toast.
            val who = target.nickname.ifBlank { "该用户" }
            Toast.makeText(context, "已拉黑 $who，其消息已移除", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // An exception without a message gets a default failure text.
            Toast.makeText(context, e.message ?: "拉黑失败", Toast.LENGTH_LONG).show()
        }
    }
}
