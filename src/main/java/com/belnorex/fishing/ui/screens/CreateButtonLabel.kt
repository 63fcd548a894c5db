/*
 * Composable button content invoked in RowScope that reads creatingSpot during composition, so its
 * white label switches between an in-progress text and a submit text.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class CreateButtonLabel(
    private val creatingSpot: MutableState<Boolean>,
) {

    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (creatingSpot.value) "创建中…" else "提交",
            color = Color.White,
        )
    }
}
