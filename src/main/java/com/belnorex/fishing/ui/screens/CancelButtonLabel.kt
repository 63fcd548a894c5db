/*
 * Draws the cancel label 取消 in the muted theme colour; the RowScope receiver means only Row
 * content, such as a button's, can call it.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belnorex.fishing.ui.theme.textMuted

@Composable
internal fun RowScope.CancelButtonLabel() {
    Text("取消", color = textMuted)
}
