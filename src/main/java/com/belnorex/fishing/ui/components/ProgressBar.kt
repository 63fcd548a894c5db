/*
 * Draws a pill-shaped track across the full width and lays a fill box over it whose width is a
 * fraction of that track.
 */
package com.belnorex.fishing.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belnorex.fishing.ui.theme.borderColor

/** 圆角进度条；progress 超出 0..1 时按满格或空格画，height 单位 dp */
@Composable
fun ProgressBar(progress: Float, color: Color, height: Int, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(borderColor, RoundedCornerShape(50))
    ) {
        // The fraction is progress clamped to 0..1: 0.35 fills 35%, 1.4 fills all of it, and -0.2
        // leaves no visible fill. RoundedCornerShape(50) gives fully round ends.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .fillMaxHeight()
                .background(color, RoundedCornerShape(50))
        )
    }
}
