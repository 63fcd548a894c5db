/*
 * Deletes the entry at the index fixed at construction and publishes a new list. An index outside
 * the current list's range throws.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.FishCatchItem

internal class RemoveCatchAction(
    private val editCatches: MutableState<List<FishCatchItem>>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        val newList = editCatches.value.toMutableList()
        newList.removeAt(index)
        editCatches.value = newList
    }
}
