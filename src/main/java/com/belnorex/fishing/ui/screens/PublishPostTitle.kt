/*
 * Draws the publish-post screen title 发布动态 in bold 17sp with the primary theme colour, larger than
 * the 13 to 14sp labels here.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.textPrimary

@Composable
internal fun PublishPostTitle() {
    Text("发布动态", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}
