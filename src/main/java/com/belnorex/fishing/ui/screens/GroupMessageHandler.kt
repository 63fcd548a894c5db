/*
 * Adds an incoming group message to the list shown for one region. Messages for other regions, or
 * from users BlockedUsersStore reports as blocked, are dropped. The list is replaced by a new one,
 * not changed in place, so the MutableState gets a new value; scrollToLatestIfNearBottom then runs
 * with the list state and scope.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.BlockedUsersStore
import com.belnorex.fishing.data.GroupMessage
import kotlinx.coroutines.CoroutineScope

private class GroupMessageHandler(
    private val region: String,
    private val messages: MutableState<List<GroupMessage>>,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
) : (GroupMessage) -> Unit {
    override fun invoke(msg: GroupMessage) {
        if (msg.region != region) return
        if (BlockedUsersStore.isBlocked(msg.userId)) return
        messages.value = messages.value + msg
        scrollToLatestIfNearBottom(listState, scope)
    }
}
