/*
 * A no-argument callback that sets the showBlockDialog state to false when invoked.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

private class HideBlockDialogAction(
    private val showBlockDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBlockDialog.value = false
    }
}
