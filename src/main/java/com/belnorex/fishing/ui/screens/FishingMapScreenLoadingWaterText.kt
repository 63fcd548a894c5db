/*
 * Shows the gray 12sp 加载水系数据… status message, padded 10dp horizontally and 6dp vertically.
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
 * Takes no modifier, so callers cannot change its padding or placement from outside.
 */
@Composable
internal fun FishingMapScreenLoadingWaterText() {
    // Keep this style in step with FishingMapScreenLocatingText, the other status message.
    Text("加载水系数据…",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color.Gray, fontSize = 12.sp)
}
