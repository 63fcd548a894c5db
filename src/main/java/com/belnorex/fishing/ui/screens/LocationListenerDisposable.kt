/*
 * Unregisters a location listener from LocationHelper when the Compose effect holding it is
 * disposed.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.belnorex.fishing.data.LocationHelper

internal class LocationListenerDisposable(
    private val listener: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        LocationHelper.removeListener(listener)
    }
}
