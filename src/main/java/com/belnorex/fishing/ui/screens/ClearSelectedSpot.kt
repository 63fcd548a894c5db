/*
 * Clears the shared selected-spot state by setting it to null whenever this no-argument callback
 * is invoked.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearSelectedSpot(
    private val selectedSpot: MutableState<SpotCenter?>
) : () -> Unit {
    override fun invoke() {
        selectedSpot.value = null
    }

}
