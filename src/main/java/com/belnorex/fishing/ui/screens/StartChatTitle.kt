/*
 * Draws the start-chat screen title 发起聊天 in bold 17sp with the primary theme colour, matching the
 * publish-post title's styling.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.textPrimary

@Composable
internal fun StartChatTitle() {
    Text("发起聊天", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}
