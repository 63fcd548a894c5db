/*
 * Flow collector for the user's own posts list. Each emitted last-visible index is compared with
 * the list's item count, and near the end it calls loadMoreMyPosts with the own-posts loading,
 * has-more, page and posts states.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.CommunityPost

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class MyPostsLoadMoreCollector<T>(
    private val myPostsListState: LazyListState,
    private val scope: CoroutineScope,
    private val myPostsLoadingMoreState: MutableState<Boolean>,
    private val myPostsHasMoreState: MutableState<Boolean>,
    private val myPostsLoadingState: MutableState<Boolean>,
    private val myPostsPageState: MutableIntState,
    private val myPostsState: MutableState<List<CommunityPost>>
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        val layoutInfo = myPostsListState.layoutInfo
        // For 30 items, indices 25 and up trigger a load. Zero items never do, since total - 5
        // would otherwise let every index match.
        val total = layoutInfo.totalItemsCount
        // Load the next page once the last visible item is within five of the end.
        if (
            total > 0 && value >= total - 5
        ) {
            // Runs on every qualifying emission, so repeated indices near the end call it more
            // than once.
            loadMoreMyPosts(
                scope = scope,
                myPostsLoadingMoreState = myPostsLoadingMoreState,
                myPostsHasMoreState = myPostsHasMoreState,
                myPostsLoadingState = myPostsLoadingState,
                myPostsPageState = myPostsPageState,
                myPostsState = myPostsState
            )
        }
    }
}
