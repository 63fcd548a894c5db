/*
 * Holds a gray skip label typed as a RowScope lambda, so it fits slots such as button content.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val FishingMapScreenSkipLabel: @Composable RowScope.() -> Unit = {
    Text("跳过", color = Color.Gray)
}
