/*
 * Returns the index of the last visible feed item, or 0 while nothing is laid out.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal class FeedLastVisibleIndex(
    private val feedListState: LazyListState
) : () -> Int {

    override fun invoke(): Int {
        return feedListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    }
}
