/*
 * Draws the verify button's text from the shared verifying flag, switching labels while
 * VerifySpotNoAction's request runs.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** 钓点编号"确定"校验按钮的文字（校验中显示"校验中…"） */
internal class VerifyButtonLabel(
    private val verifying: MutableState<Boolean>
) {
    @Composable operator fun invoke(scope: RowScope) {
        Text(if (verifying.value) "校验中…" else "确定", color = Color.White)
    }
}
