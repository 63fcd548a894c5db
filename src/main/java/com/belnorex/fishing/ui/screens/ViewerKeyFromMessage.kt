/*
 * Callback that copies a message's content into the viewerKey state each time it is invoked.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.ChatMessage

internal class ViewerKeyFromMessage(
    private val msg: ChatMessage,
    private val viewerKey: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        viewerKey.value = msg.content
    }
}
