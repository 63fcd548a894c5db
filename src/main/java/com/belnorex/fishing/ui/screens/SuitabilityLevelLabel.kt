/*
 * Draws a suitability display's level text as a small 12sp label in the theme's primary colour,
 * padded 8dp horizontally and 2dp vertically.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.primary

@Composable
internal fun SuitabilityLevelLabel(display: SuitabilityDisplay) {
    Text(
        text = display.level,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = primary,
        fontSize = 12.sp
    )
}
