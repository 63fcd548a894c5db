/*
 * Appends a blank catch entry with an empty name, zero count and zero weight to the editable list,
 * which a new list value replaces.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.FishCatchItem

internal class AddCatchAction(
    private val editCatches: MutableState<List<FishCatchItem>>,
) : () -> Unit {
    override fun invoke() {
        editCatches.value = editCatches.value + FishCatchItem("", 0, 0.0)
    }
}
