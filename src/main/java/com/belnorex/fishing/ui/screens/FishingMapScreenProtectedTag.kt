/*
 * Draws the small red 保护区 tag as 11sp text with 8dp horizontal and 2dp vertical padding.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * No background or shape is set here; the padding only spaces the text within whatever surrounds
 * it.
 */
@Composable
internal fun FishingMapScreenProtectedTag() {
    // The leading FF in 0xFFEF4444 keeps the label fully opaque.
    Text("保护区", modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color(0xFFEF4444), fontSize = 11.sp)
}
