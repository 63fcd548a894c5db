/*
 * Supplies a button's content: one white, semibold Text, written as a RowScope extension so it
 * runs inside the button's row content lambda.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * As a stateless object, its composable captures no variables and can be reused as one instance.
 */
internal object SpotRecommendScreenLureConfirmLabel {

    // "确认并进入地图" — Text, Color.White, FontWeight.SemiBold
    // Button 的内容：RowScope.() -> Unit @Composable
    @Composable
    fun RowScope.invoke() {
        Text("确认并进入地图", color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}
