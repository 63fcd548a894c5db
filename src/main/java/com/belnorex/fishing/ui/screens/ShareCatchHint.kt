/*
 * Draws the 14sp muted hint 分享你的钓鱼时刻… shown before the user writes a post.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.textMuted

@Composable
internal fun ShareCatchHint() {
    Text("分享你的钓鱼时刻…", color = textMuted, fontSize = 14.sp)
}
