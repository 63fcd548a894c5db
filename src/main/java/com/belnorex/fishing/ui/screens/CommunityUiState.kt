/*
 * Holds the community screen's Compose-observable state in one object, with parallel groups for
 * the feed and for my-posts, each having a post list, a page counter starting at 1, has-more and
 * loading flags and its own scroll state. It also holds a conversation list with its loading flag
 * and a refresh counter.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.belnorex.fishing.data.CommunityPost
import com.belnorex.fishing.data.Conversation

class CommunityUiState(
  val pagerState: PagerState,
) {
  val postsState: MutableState<List<CommunityPost>> = mutableStateOf<List<CommunityPost>>(emptyList())
  val loadingState: MutableState<Boolean> = mutableStateOf(true)
  val feedPageState: MutableIntState = mutableIntStateOf(1)
  val feedHasMoreState: MutableState<Boolean> = mutableStateOf(true)
  val feedLoadingMoreState: MutableState<Boolean> = mutableStateOf(false)
  /**
   * Created directly rather than through remember, so the scroll position lasts exactly as long as
   * this object does.
   */
  val feedListState = LazyListState()
  /**
   * Starts at -1, below refreshKeyState's initial 0. The Int property below reads and writes it,
   * and those reads stay observable by Compose.
   */
  private val feedLoadedKeyState = mutableIntStateOf(-1)
  val myPostsState: MutableState<List<CommunityPost>> = mutableStateOf<List<CommunityPost>>(emptyList())
  val myPostsLoadingState: MutableState<Boolean> = mutableStateOf(true)
  val myPostsPageState: MutableIntState = mutableIntStateOf(1)
  val myPostsHasMoreState: MutableState<Boolean> = mutableStateOf(true)
  val myPostsLoadingMoreState: MutableState<Boolean> = mutableStateOf(false)
  val myPostsListState = LazyListState()
  private val myPostsLoadedKeyState = mutableIntStateOf(-1)
  val conversationsState: MutableState<List<Conversation>> = mutableStateOf<List<Conversation>>(emptyList())
  val convLoadingState: MutableState<Boolean> = mutableStateOf(false)
  val refreshKeyState: MutableIntState = mutableIntStateOf(0)

  var feedLoadedKey: Int
    get() = feedLoadedKeyState.intValue
    set(value) { feedLoadedKeyState.intValue = value }

  var myPostsLoadedKey: Int
    get() = myPostsLoadedKeyState.intValue
    set(value) { myPostsLoadedKeyState.intValue = value }
}
