/*
 * Replaces one entry's weight with the parsed text, with index fixed at construction. Text that
 * does not parse as a Double, such as "" or "abc", stores 0.0, while "1.5" stores 1.5.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.FishCatchItem

internal class EditCatchWeightAction(
    private val editCatches: MutableState<List<FishCatchItem>>,
    private val index: Int,
) : (String) -> Unit {
    override fun invoke(newWeight: String) {
        val newList = editCatches.value.toMutableList()
        newList[index] = newList[index].copy(weight = newWeight.toDoubleOrNull() ?: 0.0)
        editCatches.value = newList
    }
}
