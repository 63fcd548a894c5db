package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.ChatMessage

internal class ChatItemType(
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    // Items share no content type; the lookup only checks the index
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range index, even though no type is returned.
        items[i]
        return null
    }
}
