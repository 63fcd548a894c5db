/*
 * Draws one tag as 11sp text with slightly less padding than the level text.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WaterSpotTagText(tag: String) {
    Text(
        tag,
        color = Color(0xFF2E7D96),
        fontSize = 11.sp,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
    )
}
