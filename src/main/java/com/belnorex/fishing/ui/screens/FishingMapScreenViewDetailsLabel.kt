/*
 * Draws the 13sp 查看详情 label in the teal shared with FishingMapScreenCloseLabel.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Callable only inside a RowScope, such as a button's content.
 */
@Composable
internal fun RowScope.FishingMapScreenViewDetailsLabel() {
    Text("查看详情", color = Color(0xFF2E7D96), fontSize = 13.sp)
}
