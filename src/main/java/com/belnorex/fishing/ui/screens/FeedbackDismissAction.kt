/*
 * Dismiss callback that forwards to onDismiss only while no feedback submission is in progress.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

class FeedbackDismissAction(
    private val onDismiss: () -> Unit,
    private val submitting: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!submitting.value) {
            onDismiss()
        }
    }
}
