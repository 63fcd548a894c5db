/*
 * Fetches the logged-in user's conversations into shared state, raising a loading flag around the
 * fetch.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.Conversation
import com.belnorex.fishing.data.fetchConversations

// Does nothing while no user is logged in.
suspend fun loadConversations(
  convLoading: MutableState<Boolean>,
  conversations: MutableState<List<Conversation>>,
) {
  val tk = AuthStore.token.value ?: return
  // Set before fetching so observers can show progress for the whole call.
  convLoading.value = true
  conversations.value = fetchConversations(tk)
  convLoading.value = false
}
