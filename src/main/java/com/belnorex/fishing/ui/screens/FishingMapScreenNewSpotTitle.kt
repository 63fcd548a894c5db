/*
 * Renders the bold 17sp heading text for creating a new spot.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun FishingMapScreenNewSpotTitle() {
    // A fixed color ignores the theme, so the title looks the same under any color scheme.
    Text("新建钓点", color = Color(0xFF1F2937), fontSize = 17.sp, fontWeight = FontWeight.Bold)
}
