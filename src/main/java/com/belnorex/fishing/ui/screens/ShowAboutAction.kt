/*
 * Callback that sets the shared showAbout state to true when invoked.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

class ShowAboutAction(
    private val showAbout: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAbout.value = true
    }
}
