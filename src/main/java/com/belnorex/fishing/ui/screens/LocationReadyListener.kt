/*
 * Stores reported location readiness in shared state and bumps a counter so anything keyed on that
 * counter runs again.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class LocationReadyListener(
    private val locationReady: MutableState<Boolean>,
    private val fetchTrigger: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
        locationReady.value = ready
        // The counter changes even when readiness is reported with the same value as before.
        fetchTrigger.intValue++
    }
}
