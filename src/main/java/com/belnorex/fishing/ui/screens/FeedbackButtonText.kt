/*
 * Renders the feedback button's label as composable row content, switching text according to a
 * shared submitting flag.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class FeedbackButtonText(private val submitting: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading submitting.value here makes the label recompose when FeedbackClick raises or
        // clears the flag.
        Text(if (submitting.value) "提交中…" else "提交", color = Color.White, fontSize = 14.sp)
    }
}
