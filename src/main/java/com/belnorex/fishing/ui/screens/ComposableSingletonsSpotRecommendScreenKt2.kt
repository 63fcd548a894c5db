package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belnorex.fishing.ui.theme.textMuted

internal object ComposableSingletonsSpotRecommendScreenKt2 {
    /**
     * Uses the same text and textMuted color as lambda_16 of the settings singletons.
     */
    @Composable
    fun RowScope.invoke() { Text("取消", color = textMuted) }
}
