/*
 * Returns a composable lambda that draws the level string as white 12sp text, padded 8dp at the
 * sides and 2dp vertically, with nothing drawn behind it.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding

private fun LevelLabel(level: String): @Composable () -> Unit = {
    Text(
        text = level, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color.White, fontSize = 12.sp,
    )
}
