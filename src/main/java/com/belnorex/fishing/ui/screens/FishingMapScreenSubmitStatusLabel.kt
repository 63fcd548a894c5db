/*
 * Holds a white submit-status label typed as a RowScope lambda, usable directly as a button's
 * content.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val FishingMapScreenSubmitStatusLabel: @Composable RowScope.() -> Unit = {
    Text("提交状态", color = Color.White)
}
