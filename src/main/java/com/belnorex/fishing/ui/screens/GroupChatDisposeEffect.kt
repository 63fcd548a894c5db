/*
 * Supplies a DisposableEffect body that returns a fresh GroupChatDisposer, so leaving the effect
 * nulls four GroupChatSocket callbacks.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private object GroupChatDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = GroupChatDisposer()
}
