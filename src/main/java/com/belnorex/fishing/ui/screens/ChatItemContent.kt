/*
 * Renders one chat row in a lazy list: an optional time divider, then the message bubble and a
 * fixed 8 dp gap. The row reads its message from items by index, and finds the earlier message by
 * a mirrored index into visibleMessages. The row reads myIdState to decide ownership. Tap and
 * long-press callbacks are remembered per message. A tap writes viewerKeyState through
 * ViewerKeyFromMessage, and a long press writes blockMenuTargetState through
 * ChatMessageBlockAction, so the screen that owns those states reacts to them.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnorex.fishing.data.ChatMessage
import com.belnorex.fishing.data.UserProfile
import com.belnorex.fishing.ui.theme.textMuted

internal class ChatItemContent(
    private val items: List<ChatMessage>,
    private val visibleMessages: List<ChatMessage>,
    private val myProfile: UserProfile?,
    private val myIdState: MutableState<String>,
    private val viewerKeyState: MutableState<String>,
    private val blockMenuTargetState: MutableState<ReportBlockTarget?>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, i: Int) {
        val msg = items[i]
        // Items run in reverse order of visibleMessages, so the earlier message sits one index lower there
        val prevIdx = visibleMessages.size - 2 - i
        // For example, with 5 visible messages, row 0 reads index 3 and row 4 reads index -1.
        // getOrNull turns -1 into null, so the oldest row always gets a divider.
        val prev = visibleMessages.getOrNull(prevIdx)
        // Show a time divider when more than five minutes passed since the earlier message
        if (prev == null || msg.createdAt - prev.createdAt > 5 * 60 * 1000L) {
            // The 5 * 60 * 1000 threshold is 300000, which treats createdAt as milliseconds. A gap
            // of exactly 300000 shows no divider.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp), contentAlignment = Alignment.Center
            ) {
                Text(
                    formatChatTime(msg.createdAt),
                    modifier = Modifier
                        .background(
                            Color.White.copy(alpha = 0.7f),
                            RoundedCornerShape(6.dp)
                        )
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = textMuted, fontSize = 11.sp
                )
            }
        }
        val isMine = msg.from == myIdState.value
        // Avatar and nickname come from the viewer's own profile for every row. Both fall back to
        // empty strings when the profile is null.
        val senderAvatar = myProfile?.avatar ?: ""
        val senderNickname = myProfile?.nickname ?: ""
        // Keyed on msg, so the same callback object is reused across recompositions until the
        // message changes.
        val onViewerClick = remember(msg) {
            ViewerKeyFromMessage(msg, viewerKeyState)
        }
        // This callback is rebuilt when either ownership or the message changes.
        val onLongPress = remember(isMine, msg) {
            ChatMessageBlockAction(isMine, msg, blockMenuTargetState)
        }
        ChatBubble(
            message = msg, isMine = isMine,
            myAvatar = senderAvatar, myNickname = senderNickname,
            onOpenImage = onViewerClick,
            onLongPress = onLongPress
        )
        Spacer(Modifier.height(8.dp))
    }
}
