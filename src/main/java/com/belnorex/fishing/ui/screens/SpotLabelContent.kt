/*
 * Renders one compact single-line label for a spot-level button, its colour set by the spot count
 * and its weight by whether the level is active.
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

internal class SpotLabelContent(
    private val btnText: String,
    private val count: Int,
    private val isActive: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = btnText,
            color = if (count == 0) Color.Gray else Color(0xFF2E7D96),
            fontSize = 10.sp,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp)
        )
    }

}
