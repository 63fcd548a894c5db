/*
 * Stores an edit only if it has at most 200 characters, and drops longer edits whole instead of
 * cutting them.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

class PostDetailInputLimit(
    private val input: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        if (text.length <= 200) {
            input.value = text
        }
    }
}
