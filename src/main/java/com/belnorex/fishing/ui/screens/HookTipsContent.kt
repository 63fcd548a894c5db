/*
 * Shows the analysis's hook tips as one block of secondary-colored 13 sp text inside the caller's
 * column.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.WeatherAnalysis
import com.belnorex.fishing.ui.theme.TextSecondary

class HookTipsContent(private val analysis: WeatherAnalysis) {
    @Composable
    fun ColumnScope.Content() {
        // The 19 sp line height gives wrapped tip lines more room than the 13 sp glyph size alone.
        Text(
            analysis.hookTips, color = TextSecondary,
            fontSize = 13.sp, lineHeight = 19.sp
        )
    }

}
