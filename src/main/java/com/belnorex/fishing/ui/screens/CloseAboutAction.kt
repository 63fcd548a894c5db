/*
 * Callback that sets the shared showAbout state to false when invoked.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

class CloseAboutAction(
    private val showAbout: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAbout.value = false
    }
}
