/*
 * Callback that moves the shared camera state back to IDLE, used after an error.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class ResetToIdleFromError(
    val state: MutableState<CamState>
) : () -> Unit {
    override fun invoke() {
        state.value = CamState.IDLE
    }

}
