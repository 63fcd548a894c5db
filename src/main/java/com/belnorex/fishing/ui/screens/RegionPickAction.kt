/*
 * Handles a tap on a node in a province, city and district picker driven by level. At level 0 the
 * node becomes the selected province, the city choice and both child lists are cleared, and level
 * moves to 1. At level 1 it becomes the selected city and districts are cleared, with level left
 * unchanged. At any other level the tap completes the pick, passing the node's adcode and name to
 * onPick.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.RegionNode

internal class RegionPickAction(
    private val node: RegionNode,
    private val onPick: (String, String) -> Unit,
    private val level: MutableIntState,
    private val selectedProvince: MutableState<String?>,
    private val selectedCity: MutableState<String?>,
    private val cities: MutableState<List<RegionNode>>,
    private val districts: MutableState<List<RegionNode>>,
) : () -> Unit {
    override fun invoke() {
        when (level.intValue) {
            0 -> {
                selectedProvince.value = node.adcode
                // Clearing the city and both lists here keeps choices from a previously selected
                // province from remaining.
                selectedCity.value = null
                cities.value = emptyList()
                districts.value = emptyList()
                level.intValue = 1
            }
            1 -> {
                selectedCity.value = node.adcode
                districts.value = emptyList()
            }
            else -> onPick(node.adcode, node.name)
        }
    }
}
