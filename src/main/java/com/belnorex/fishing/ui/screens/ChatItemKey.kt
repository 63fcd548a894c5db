/*
 * Adapts a key function that takes an index and a message into a lookup that takes only an index
 * over items.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.ChatMessage

internal class ChatItemKey(
    private val key: (Int, ChatMessage) -> Any,
    private val items: List<ChatMessage>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
