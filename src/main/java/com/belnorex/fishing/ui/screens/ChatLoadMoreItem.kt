/*
 * Draws the status row at the older end of the chat list, reading three shared states and writing
 * none. While loadingMoreState is true, a small spinner fills the row and takes precedence over
 * everything else. Otherwise the row holds the end-of-history label or stays empty.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnorex.fishing.data.ChatMessage
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted

internal class ChatLoadMoreItem(
    private val loadingMoreState: MutableState<Boolean>,
    private val hasMoreState: MutableState<Boolean>,
    private val messagesState: MutableState<List<ChatMessage>>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp), contentAlignment = Alignment.Center
        ) {
            if (loadingMoreState.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = primary, strokeWidth = 2.5.dp
                )
            } else if (!hasMoreState.value && messagesState.value.size >= 30) {
                // The label needs both no further pages and at least 30 loaded messages. With 12
                // messages and hasMore false the row stays empty; with 30 messages it shows the
                // label.
                Text("没有更早的消息了", color = textMuted, fontSize = 11.sp)
            }
        }
    }
}
