/*
 * Forwards a dismiss request to onDismiss only while submitting is false, which blocks dismissal
 * during a running request.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

private class ChangePasswordDismiss(private val onDismiss: () -> Unit, private val submitting: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { if (!submitting.value) onDismiss() }
}
