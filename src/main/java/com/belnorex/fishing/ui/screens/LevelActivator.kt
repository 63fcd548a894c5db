/*
 * Builds the click callback for one level button from values captured at construction, and on each
 * call it updates the shared level state and then calls navigateToLevelSpot.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap

// Activates a level; tapping the active level again steps to its next spot.
internal class LevelActivator(
    private val count: Int,
    private val isActive: Boolean,
    private val level: String,
    private val levelIndexState: MutableIntState,
    private val activeLevelState: MutableState<String?>,
    private val levelGroups: Map<String, LevelGroup>,
    private val aMapState: MutableState<AMap?>,
    private val selectedSpotState: MutableState<SpotCenter?>
) : () -> Unit {
    override fun invoke() {
        // An empty group changes nothing, which also keeps the modulo below from dividing by zero.
        if (count == 0) return
        // For count 3 and index 2 on the active level, (2+1)%3 wraps to 0; any other level always
        // starts at 0.
        val next = if (isActive) (levelIndexState.intValue + 1) % count else 0
        activeLevelState.value = level; levelIndexState.intValue = next
        navigateToLevelSpot(levelGroups, aMapState, selectedSpotState, level, next)
    }
}
