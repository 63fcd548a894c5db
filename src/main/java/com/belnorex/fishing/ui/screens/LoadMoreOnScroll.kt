/*
 * Flow collector fed with the last visible item index; for each emitted index it decides whether
 * to call loadMoreChat for older messages, passing along the shared paging and loading state.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.ChatMessage
import com.belnorex.fishing.data.db.AppDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreOnScroll(
    private val listState: LazyListState,
    private val messages: MutableState<List<ChatMessage>>,
    private val scope: CoroutineScope,
    private val chatLoadingMore: MutableState<Boolean>,
    private val chatHasMore: MutableState<Boolean>,
    private val peerId: String,
    private val db: AppDatabase,
    private val chatPage: MutableIntState
) : FlowCollector<Int> {
    // Loads the next page once the last visible item is within 5 of the end of the list.
    override suspend fun emit(lastVisible: Int) {
        val total = listState.layoutInfo.totalItemsCount
        // Needs a non-empty list that is scrolled past its first item; e.g. with 40 items, indexes
        // 35 and up qualify since 35 >= 40 - 5.
        if (total > 0 && listState.firstVisibleItemIndex > 0 &&
            lastVisible >= total - 5 && messages.value.isNotEmpty()) {
            loadMoreChat(scope, chatLoadingMore, chatHasMore, messages, peerId, db, chatPage)
        }
    }
}
