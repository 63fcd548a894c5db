/*
 * Callback that closes the delete-confirm dialog, but does nothing while a deletion is still in
 * progress.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

class DeleteCancelAction(
    private val deleting: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!deleting.value) {
            showDeleteConfirm.value = false
        }
    }
}
