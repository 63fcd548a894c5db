/*
 * Renders a fixed Chinese label as a centered, semibold 13sp line that spans the available width,
 * with 10dp above and below.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.primary

@Composable
private fun TMFishCardGuideLabel(isFirst: Boolean) {
    Text(
        text = "攻略",
        modifier = Modifier.padding(vertical = 10.dp).fillMaxWidth(),
        color = if (isFirst) Color.White else primary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}
