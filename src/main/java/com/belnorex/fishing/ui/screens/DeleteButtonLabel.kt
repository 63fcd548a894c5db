/*
 * Composable label content for two destructive buttons: white 14sp text that switches to its
 * in-progress wording while the shared deleting flag is true.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Has the shape of a button's RowScope content lambda, and the rowScope argument is not used.
 */
internal class DeleteButtonLabel(private val deleting: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            if (deleting.value) "删除中…" else "删除",
            color = Color.White,
            fontSize = 14.sp,
        )
    }
}

@Composable
fun RowScope.DeleteAccountButtonLabel(deleting: MutableState<Boolean>) {
    Text(
        if (deleting.value) "注销中…" else "确定注销",
        color = androidx.compose.ui.graphics.Color.White,
        fontSize = 14.sp
    )
}
