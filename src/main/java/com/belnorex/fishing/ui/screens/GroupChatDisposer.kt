/*
 * Detaches the screen from GroupChatSocket on dispose by nulling its connected, group message,
 * joined and error callbacks, so later socket events reach no stale handler.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.belnorex.fishing.data.GroupChatSocket

internal class GroupChatDisposer : DisposableEffectResult {
    override fun dispose() {
        GroupChatSocket.onConnected = null
        GroupChatSocket.onGroupMessage = null
        GroupChatSocket.onJoined = null
        GroupChatSocket.onError = null
    }
}
