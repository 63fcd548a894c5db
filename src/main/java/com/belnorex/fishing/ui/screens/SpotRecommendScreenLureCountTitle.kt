/*
 * Draws the lure-spot count heading as one bold 17sp Text in the theme's textPrimary color.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.textPrimary

internal object SpotRecommendScreenLureCountTitle {
    /**
     * Because invoke is an operator, callers draw it by writing
     * SpotRecommendScreenLureCountTitle().
     */
    @Composable
    operator fun invoke() { Text("选择路亚钓点数量", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
}
