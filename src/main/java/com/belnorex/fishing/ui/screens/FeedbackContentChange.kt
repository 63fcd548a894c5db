/*
 * Text-change handler that stores edited feedback text in shared state, so a 1001-character edit
 * keeps the previous text.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

class FeedbackContentChange(
    private val content: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Input longer than 1000 characters is ignored
        if (text.length <= 1000) {
            content.value = text
        }
    }
}
