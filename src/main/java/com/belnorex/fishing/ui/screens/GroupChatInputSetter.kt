package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

/**
 * A rejected edit keeps the previous text, so an over-long paste is dropped whole.
 */
private class GroupChatInputSetter(
    private val input: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Edits that would push the text past 1000 characters are ignored.
        if (it.length <= 1000) {
            input.value = it
        }
    }
}
