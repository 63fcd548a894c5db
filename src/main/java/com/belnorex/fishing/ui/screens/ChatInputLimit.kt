/*
 * Stores a new input text only when it is 1000 characters or fewer, and otherwise ignores the
 * edit.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class ChatInputLimit(
    private val inputState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 1000) inputState.value = it
    }
}
