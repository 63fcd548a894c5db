package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared button contents used by HomeScreen.
object HomeScreenSingletons {

    /**
     * A composable RowScope lambda, so callers can pass it straight in as button content. It
     * captures nothing.
     */
    internal val relocateLabel: @Composable RowScope.() -> Unit = {
        Text("重新定位", color = Color.White, fontSize = 14.sp)
    }

    /**
     * Same shape as relocateLabel.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("重试", color = Color.White, fontSize = 14.sp)
    }

    /**
     * Slightly larger and SemiBold, unlike the two 14sp labels.
     */
    internal val weatherDetailLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "查看天气-潮汐-流速预报",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
