package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable

@Composable
internal fun FishingMapScreenLocatingText() {
    // Padding, gray color and 12sp size match FishingMapScreenLoadingWaterText, so both status messages render
    // at the same size.
    Text("获取定位中…",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color.Gray, fontSize = 12.sp)
}
