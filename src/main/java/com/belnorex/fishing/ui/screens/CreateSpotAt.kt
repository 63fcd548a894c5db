/*
 * Creates a user spot on the server at a tapped map position and folds the result into screen
 * state. CreateSpotTask holds the position, token and state holders, and its invoke runs
 * createSpotAt. That function reads the picked direction, method and fish, and posts them with the
 * converted coordinates. It then adds the new spot to the marker list, selects it, removes the
 * temporary target marker and closes the dialog.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.belnorex.fishing.data.CoordTransform
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.createUserSpot
import kotlinx.coroutines.CoroutineScope

private suspend fun createSpotAt(
    pos: LatLng,
    token: String,
    context: Context,
    pickedDirection: MutableState<String>,
    pickedMethod: MutableState<String>,
    pickedFish: MutableState<Set<String>>,
    spotMarkers: MutableState<List<SpotMarkerResponse>>,
    selectedStructureSpot: MutableState<SpotMarkerResponse?>,
    targetMarker: MutableState<Marker?>,
    showCreateSpotDialog: MutableState<Boolean>,
    creatingSpot: MutableState<Boolean>,
) {
    try {
        // The server stores WGS-84; the map works in GCJ-02
        val (lat, lng) = CoordTransform.gcj02ToWgs84(pos.latitude, pos.longitude)
        val dir = pickedDirection.value
        val method = pickedMethod.value
        // The fish set becomes a list in its iteration order, and the same list goes both to the
        // server and into the local spot.
        val fish = pickedFish.value.toList()
        val province = LocationStore.province
        val id = createUserSpot(token, lat, lng, dir, method, fish, province)
        val spot = SpotMarkerResponse(
            name = "钓友上传",
            lat = lat,
            lng = lng,
            fish = fish,
            no = id,
            direction = dir,
            method = method,
        )
        // A new list is assigned rather than mutated, so the state holder sees a changed value.
        spotMarkers.value = spotMarkers.value + spot
        selectedStructureSpot.value = spot
        // The temporary target marker is taken off the map before its reference is dropped.
        targetMarker.value?.remove()
        targetMarker.value = null
        showCreateSpotDialog.value = false
        Toast.makeText(context, "钓点创建成功：$id", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        // A failure before the spot is added leaves the marker list and dialog untouched. It shows
        // the exception message, or a fallback text when that is null.
        Toast.makeText(context, e.message ?: "创建失败", Toast.LENGTH_LONG).show()
    } finally {
        // Runs on success and failure alike, so the creating flag is cleared either way.
        creatingSpot.value = false
    }
}

/** CreateSpotAction 的协程体（作为 suspend CoroutineScope.() -> Unit 传给 launch）：在 position 处创建钓点 */
internal class CreateSpotTask(
    private val position: LatLng,
    private val token: String,
    private val context: Context,
    private val pickedDirection: MutableState<String>,
    private val pickedMethod: MutableState<String>,
    private val pickedFish: MutableState<Set<String>>,
    private val spotMarkers: MutableState<List<SpotMarkerResponse>>,
    private val selectedStructureSpot: MutableState<SpotMarkerResponse?>,
    private val targetMarker: MutableState<Marker?>,
    private val showCreateSpotDialog: MutableState<Boolean>,
    private val creatingSpot: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = createSpotAt(
        position, token, context, pickedDirection, pickedMethod, pickedFish,
        spotMarkers, selectedStructureSpot, targetMarker, showCreateSpotDialog, creatingSpot,
    )
}
