/*
 * Draws a vertical column of four level buttons, S, A, B and C, each showing its level's spot
 * count and a distance in kilometres. Each button reads its group from levelGroups along with the
 * shared active-level and index state. The active level shows its current position and that spot's
 * distance, while the others show the count and the group's first distance. Clicking a button
 * passes all the shared state to LevelActivator.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.amap.api.maps.AMap

internal class SpotListContent(
    private val levelGroups: Map<String, LevelGroup>,
    private val activeLevel: MutableState<String?>,
    private val levelIndex: MutableIntState,
    private val aMap: MutableState<AMap?>,
    private val selectedSpot: MutableState<SpotCenter?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(4.dp)
        ) {
            // This list fixes the button order, and levelColors must keep the same index order.
            // Each !! throws if LEVEL_COLORS lacks one of these four keys.
            val levels = listOf("S", "A", "B", "C")
            val levelColors = listOf(
                LEVEL_COLORS["S"]!!, LEVEL_COLORS["A"]!!,
                LEVEL_COLORS["B"]!!, LEVEL_COLORS["C"]!!
            )
            levels.forEachIndexed { idx, level ->
                val group = levelGroups[level]
                val count = group?.spots?.size ?: 0
                val distKm = group?.distancesKm?.firstOrNull()
                val isActive = activeLevel.value == level
                // The position is shown only while the index is below the count, so a stale index
                // left after a group shrinks falls back to the plain count label. For example,
                // index 1 with 3 spots at 4.2 km gives "A 2/3 · 4.2km".
                val btnText = if (isActive && count > 0 && levelIndex.intValue < count) {
                    // A distance list shorter than the index yields 0.0 instead of throwing.
                    val distVal = group!!.distancesKm.getOrElse(levelIndex.intValue) { 0.0 }
                    // Under 10 km one decimal is kept, and otherwise the value is rounded to whole
                    // km: 3.46 gives 3.5 and 12.6 gives 13.
                    val distStr =
                        if (distVal < 10) "%.1f".format(distVal) else "%.0f".format(distVal)
                    "$level ${levelIndex.intValue + 1}/$count · ${distStr}km"
                } else if (count > 0) {
                    // This assumes that a group with spots also has at least one distance, because
                    // the !! throws otherwise.
                    val distStr =
                        if (distKm!! < 10) "%.1f".format(distKm) else "%.0f".format(distKm)
                    "$level $count · ${distStr}km"
                } else {
                    "$level 0"
                }
                // The active level's background uses its colour at 25% alpha, and the others use
                // 10%.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (isActive) Color(levelColors[idx]).copy(alpha = 0.25f)
                    else Color(levelColors[idx]).copy(alpha = 0.1f),
                    modifier = Modifier.wrapContentWidth(),
                    // The activator cycles the active level and moves to that spot.
                    onClick = LevelActivator(count, isActive, level, levelIndex, activeLevel, levelGroups, aMap, selectedSpot),
                    content = { SpotLabelContent(btnText, count, isActive).invoke() }
                )
                // Spacing goes only between buttons, not after the last of the four.
                if (idx < 3) Spacer(modifier = Modifier.height(2.dp))
            }
        }
    }

}
