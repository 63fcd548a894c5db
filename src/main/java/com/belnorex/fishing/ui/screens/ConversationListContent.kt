/*
 * Adds one row per visible conversation to a lazy list, each row followed by an 8 dp gap, and
 * tapping a row reports that conversation's peer id and nickname.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnorex.fishing.data.Conversation

class ConversationListContent(
  private val visibleConvs: List<Conversation>,
  private val onOpenChat: (String, String) -> Unit,
) : (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) {
    // Items are keyed by peerId, and Compose requires keys to be unique within the list.
    scope.items(
      count = visibleConvs.size,
      key = { idx -> visibleConvs[idx].peerId },
      contentType = { null },
    ) { idx ->
      val c = visibleConvs[idx]
      ConversationRow(c, onClick = { onOpenChat(c.peerId, c.peerNickname) })
      Spacer(Modifier.height(8.dp))
    }
  }
}
