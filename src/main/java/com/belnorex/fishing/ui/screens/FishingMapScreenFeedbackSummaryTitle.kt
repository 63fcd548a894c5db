/*
 * Stores the heading for the spot feedback details view as a composable lambda, styled the same as
 * the feedback dialog title.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Changing the color, size or weight here alone will make the two dialog headings look different.
 */
internal val FishingMapScreenFeedbackSummaryTitle: @Composable () -> Unit = {
    Text(
        text = "钓点反馈详情",
        color = Color(0xFF1F2937),
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
}
