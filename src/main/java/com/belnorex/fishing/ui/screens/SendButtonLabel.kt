/*
 * Draws the send label 发送 in white at 13sp; the RowScope receiver means only Row content, such as
 * a button's, can call it.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SendButtonLabel() {
    Text("发送", color = Color.White, fontSize = 13.sp)
}
