/*
 * Draws the 13sp placeholder text 说点什么… for an empty comment field.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun CommentPlaceholder() {
    Text("说点什么…", fontSize = 13.sp)
}
