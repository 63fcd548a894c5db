/*
 * Shows the given time string unchanged as a bold 12sp label in the theme's primary color, padded
 * 8dp at the sides and 2dp above and below.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.primary

@Composable
private fun TMTimeSlotLabel(time: String) {
    Text(
        text = time,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
