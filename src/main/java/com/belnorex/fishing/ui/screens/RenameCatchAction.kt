/*
 * Sets one entry's fishName to the given text exactly as typed, with no trimming or validation,
 * and publishes a new list.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.FishCatchItem

internal class RenameCatchAction(
    private val editCatches: MutableState<List<FishCatchItem>>,
    private val index: Int,
) : (String) -> Unit {
    override fun invoke(newName: String) {
        val newList = editCatches.value.toMutableList()
        newList[index] = newList[index].copy(fishName = newName)
        editCatches.value = newList
    }
}
