/*
 * Callback that raises the delete-confirm flag only while a token is present; when signed out,
 * calling it changes nothing and shows nothing.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class ShowDeleteConfirmAction(
    private val token: State<String?>,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (token.value != null) {
            showDeleteConfirm.value = true
        }
    }
}
