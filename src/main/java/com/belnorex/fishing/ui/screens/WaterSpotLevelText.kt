/*
 * Renders a water spot's level string as bold 15sp text with horizontal and vertical padding.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.WaterSpotFeature

@Composable
fun WaterSpotLevelText(spot: WaterSpotFeature, levelColor: Color) {
    // The caller picks the colour, so any mapping from level to colour happens outside this
    // composable, which only draws the text.
    Text(
        spot.level,
        color = levelColor,
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp)
    )
}
