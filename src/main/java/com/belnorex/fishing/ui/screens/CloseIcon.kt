/*
 * Draws the filled Material close icon tinted white; the null content description leaves it
 * without an accessibility label.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun CloseIcon() {
    Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
}
