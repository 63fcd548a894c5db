/*
 * Holds the white, semi-bold 14sp start-navigation label as a RowScope lambda for use as button
 * content.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The text is white, so the container behind it needs a dark enough background for the label to
 * stay readable.
 */
internal val FishingMapScreenStartNavigationLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "开始导航",
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}
