/*
 * Disposal effect body that clears ChatSocket.onMessage when the composable leaves, so no handler
 * stays set on the shared socket.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.belnorex.fishing.data.ChatSocket

internal object ChatSocketDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        scope.onDispose { ChatSocket.onMessage = null }
}
