/*
 * Closes the spot picker when invoked, but leaves it open while verification is still running.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissSpotPicker(private val verifying: MutableState<Boolean>, private val showSpotPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        if (!verifying.value) {
            showSpotPicker.value = false
        }
    }

}
