/*
 * Sends the typed text to the current region over GroupChatSocket. Without a region, or with blank
 * text, nothing happens; when the socket is not connected a short toast shows and the input is
 * kept for a retry. Otherwise the text is trimmed, sent as "text" and the box cleared, e.g. "  hi
 * " goes out as "hi".
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.GroupChatSocket

private class GroupChatSendAction(
    private val context: Context,
    private val currentRegion: MutableState<String?>,
    private val input: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val region = currentRegion.value ?: return
        if (input.value.isBlank()) return
        if (!GroupChatSocket.isConnected()) {
            Toast.makeText(context, "\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5", Toast.LENGTH_SHORT).show()
            return
        }
        GroupChatSocket.sendMessage(region, input.value.trim(), "text")
        input.value = ""
    }
}
