/*
 * Closes the create-spot dialog unless creatingSpot is true, which keeps it open while a
 * submission is running.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissSpotDialogAction(
    private val creatingSpot: MutableState<Boolean>,
    private val showCreateSpotDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        if (!creatingSpot.value) {
            showCreateSpotDialog.value = false
        }
    }
}
