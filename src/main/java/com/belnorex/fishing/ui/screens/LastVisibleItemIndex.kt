/*
 * Reports the index of the last visible list item, or 0 when none are visible.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal class LastVisibleItemIndex(private val listState: LazyListState) : () -> Int {
    override fun invoke(): Int = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
}
