package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.GroupMessage
import com.belnorex.fishing.ui.components.UserAvatar
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GroupChatBubble(
    message: GroupMessage,
    isMine: Boolean,
    onOpenImage: () -> Unit,
    onLongPress: () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (!isMine) {
            // 别人：头像在左
            UserAvatar(url = message.avatar, name = message.nickname, size = 36.dp)
            Spacer(Modifier.width(8.dp))
        }
        Column(horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
            if (!isMine) {
                // Only others' messages show a nickname, and a blank one falls back to "钓友".
                Text(
                    message.nickname.ifBlank { "钓友" },
                    color = textMuted, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp, bottom = 2.dp)
                )
            }
            // For image messages, content is used as the image URL. Taps go to PostImage through
            // onOpenImage, and the wrapping Box only adds the long-press action.
            if (message.msgType == "image") {
                // 单张图片
                Box(modifier = Modifier.combinedClickable(
                    onClick = { },
                    onLongClick = onLongPress
                )) {
                    PostImage(url = message.content, modifier = Modifier.width(160.dp), onClick = onOpenImage, compact = true)
                }
            } else {
                // 氣泡：自己的用主题色，别人的白色
                val mineBg = primary
                val otherBg = Color.White
                // The 4dp corner sits at the bottom on the avatar side, which gives the bubble its
                // small tail. Own bubbles get it bottom-right, others bottom-left.
                val shape = RoundedCornerShape(
                    topStart = 14.dp, topEnd = 14.dp,
                    bottomEnd = if (isMine) 4.dp else 14.dp,
                    bottomStart = if (isMine) 14.dp else 4.dp
                )
                // combinedClickable needs an onClick, so short press is a no-op and only long
                // press does anything.
                Surface(
                    shape = shape,
                    color = if (isMine) mineBg else otherBg,
                    tonalElevation = 0.dp, shadowElevation = 1.dp,
                    modifier = Modifier.combinedClickable(
                        onClick = { /* 短按不弹窗 */ },
                        onLongClick = onLongPress  // 长按
                    )
                ) {
                    Text(
                        message.content,
                        color = if (isMine) Color.White else textPrimary,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
            }
        }
        // Own messages put the avatar after the bubble, so with Arrangement.End it sits at the
        // right edge, mirroring the left-side layout.
        if (isMine) {
            Spacer(Modifier.width(8.dp))
            UserAvatar(url = message.avatar, name = message.nickname, size = 36.dp)
        }
    }
}
