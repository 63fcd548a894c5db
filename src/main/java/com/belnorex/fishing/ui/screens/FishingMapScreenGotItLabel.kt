/*
 * Draws the white, semi-bold 15sp 知道了 label as an extension on RowScope.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver limits calls to a Row scope such as a button's content, though the body
 * uses nothing from it.
 */
@Composable
internal fun RowScope.FishingMapScreenGotItLabel() {
    // White text is only visible on a non-white background.
    Text("知道了", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}
