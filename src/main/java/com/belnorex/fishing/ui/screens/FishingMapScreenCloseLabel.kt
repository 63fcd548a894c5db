/*
 * Row content that shows the text 关闭 ("close") in one fixed colour.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val FishingMapScreenCloseLabel: @Composable RowScope.() -> Unit = {
    Text("关闭", color = Color(0xFF2E7D96))
}
