package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belnorex.fishing.ui.theme.textMuted

internal object SpotRecommendScreenLureDismissLabel {
    /**
     * Uses the same text and textMuted color as SettingsScreenSingletons.changePasswordCancelLabel.
     */
    @Composable
    fun RowScope.invoke() { Text("取消", color = textMuted) }
}
