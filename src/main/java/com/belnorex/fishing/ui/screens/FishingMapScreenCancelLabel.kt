/*
 * Draws the gray cancel label as a RowScope extension, so it composes only where a RowScope
 * receiver is available.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.FishingMapScreenCancelLabel() {
    Text("取消", color = Color.Gray)
}
