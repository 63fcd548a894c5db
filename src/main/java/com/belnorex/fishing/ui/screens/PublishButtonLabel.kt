/*
 * Draws the publish label 发布 in white; the RowScope receiver means only Row content, such as a
 * button's, can call it.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.PublishButtonLabel() {
    Text("发布", color = Color.White)
}
