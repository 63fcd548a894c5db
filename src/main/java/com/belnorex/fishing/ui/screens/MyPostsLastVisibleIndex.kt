/*
 * Returns the index of the last visible item in the own-posts list, or 0 when none is visible.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal class MyPostsLastVisibleIndex(
    private val myPostsListState: LazyListState
) : () -> Int {

    override fun invoke(): Int {
        return myPostsListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    }
}
