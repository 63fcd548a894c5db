/*
 * Draws the list row at a given index of a fixed list of spots: that spot's card, then a 12dp gap.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnorex.fishing.data.MyUserSpot

internal class MyUploadsCardItem(
    private val items: List<MyUserSpot>,
    private val deletingNoState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val spot = items[index]
        // Delete only writes this spot's no into the shared state, and any action on it is left to
        // code reading that state.
        MyUploadCard(spot = spot, onDelete = { deletingNoState.value = spot.no })
        Spacer(Modifier.height(12.dp))
    }
}
