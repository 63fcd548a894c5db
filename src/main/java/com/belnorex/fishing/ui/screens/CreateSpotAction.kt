/*
 * Starts creating a spot from the current dialog selections. It checks that a login token, a
 * target marker position, a direction and a method are all present. It then marks creation as busy
 * and passes every piece of shared state to CreateSpotTask, which is launched in the given scope.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.amap.api.maps.model.Marker
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.SpotMarkerResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateSpotAction(
    private val scope: CoroutineScope,
    private val targetMarker: MutableState<Marker?>,
    private val pickedDirection: MutableState<String>,
    private val pickedMethod: MutableState<String>,
    private val creatingSpot: MutableState<Boolean>,
    private val context: Context,
    private val pickedFish: MutableState<Set<String>>,
    private val spotMarkers: MutableState<List<SpotMarkerResponse>>,
    private val selectedStructureSpot: MutableState<SpotMarkerResponse?>,
    private val showCreateSpotDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val token = AuthStore.token.value
        val position = targetMarker.value?.position
        // If any of these is missing, the call does nothing. Fish picks are not checked, so an
        // empty set still passes.
        if (token != null && position != null && pickedDirection.value.isNotEmpty() && pickedMethod.value.isNotEmpty()) {
            // This is set before the launch so the button label and the dialog's dismiss guard see
            // the busy state at once.
            creatingSpot.value = true
            scope.launch(block = CreateSpotTask(
                position = position,
                token = token,
                context = context,
                pickedDirection = pickedDirection,
                pickedMethod = pickedMethod,
                pickedFish = pickedFish,
                spotMarkers = spotMarkers,
                selectedStructureSpot = selectedStructureSpot,
                targetMarker = targetMarker,
                showCreateSpotDialog = showCreateSpotDialog,
                creatingSpot = creatingSpot,
            ))
        }
    }
}
