/*
 * Callback that sets the shared camera state to IDLE, leaving the result screen.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class ResetToIdleFromResult(
    val state: MutableState<CamState>
) : () -> Unit {
    override fun invoke() {
        state.value = CamState.IDLE
    }

}
