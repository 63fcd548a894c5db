/*
 * Flow collector that receives last-visible item indices for the feed list and, when the list
 * nears its end, calls loadMoreFeed for the next page. It passes along the shared loading,
 * has-more, posts and page states it was built with.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.CommunityPost

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class FeedLoadMoreCollector<T>(
    private val feedListState: LazyListState,
    private val scope: CoroutineScope,
    private val feedLoadingMoreState: MutableState<Boolean>,
    private val feedHasMoreState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val postsState: MutableState<List<CommunityPost>>,
    private val feedPageState: MutableIntState
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        val layoutInfo = feedListState.layoutInfo
        // For 20 items, any emitted index of 15 or more triggers a load. An empty list is skipped,
        // because total - 5 would be negative and every index would match.
        val total = layoutInfo.totalItemsCount
        // Load the next page once the last visible item is within five of the end.
        if (
            total > 0 && value >= total - 5
        ) {
            loadMoreFeed(
                scope = scope,
                feedLoadingMoreState = feedLoadingMoreState,
                feedHasMoreState = feedHasMoreState,
                loadingState = loadingState,
                postsState = postsState,
                feedPageState = feedPageState
            )
        }
    }
}
