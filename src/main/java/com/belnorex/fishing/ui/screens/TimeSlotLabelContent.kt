/*
 * Shows a time string as a bold 12 sp label in the theme's primary color, padded 8 dp horizontally
 * and 2 dp vertically.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.Primary

/**
 * The time is drawn exactly as passed in, with no parsing or reformatting.
 */
class TimeSlotLabelContent(private val time: String) {
    @Composable
    fun Content() {
        Text(
            text = time,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = Primary, fontSize = 12.sp, fontWeight = FontWeight.Bold
        )
    }

}
