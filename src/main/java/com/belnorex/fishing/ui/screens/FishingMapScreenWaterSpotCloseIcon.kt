/*
 * Draws an 18dp gray close icon with the same icon, size and tint as
 * FishingMapScreenStructureSpotCloseIcon.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The fixed gray tint ignores the surrounding content colour, so the icon stays gray inside any
 * button or surface.
 */
@Composable
internal fun FishingMapScreenWaterSpotCloseIcon() {
    // A null description makes accessibility services skip this icon.
    Icon(Icons.Default.Close, null, Modifier.size(18.dp), tint = Color.Gray)
}
