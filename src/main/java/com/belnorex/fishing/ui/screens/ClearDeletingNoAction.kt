/*
 * Callable action that forgets the pending delete target, but only while no delete is running.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearDeletingNoAction(
    private val deleting: MutableState<Boolean>,
    private val deletingNo: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (!deleting.value) deletingNo.value = null
    }
}
