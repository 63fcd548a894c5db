/*
 * Replaces one entry's count with the parsed text, with index fixed at construction. Text that
 * does not parse as an Int, such as "", "3.5" or "12a", stores 0.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.FishCatchItem

internal class EditCatchCountAction(
    private val editCatches: MutableState<List<FishCatchItem>>,
    private val index: Int,
) : (String) -> Unit {
    override fun invoke(newCount: String) {
        val newList = editCatches.value.toMutableList()
        newList[index] = newList[index].copy(count = newCount.toIntOrNull() ?: 0)
        // Assigning a new list, rather than changing the old one in place, is what lets state
        // observers see the change.
        editCatches.value = newList
    }
}
