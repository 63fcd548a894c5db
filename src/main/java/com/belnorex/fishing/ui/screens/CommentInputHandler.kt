/*
 * Stores typed comment text into shared state, ignoring any value longer than 200 characters.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class CommentInputHandler(
    private val input: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 200) input.value = value
    }
}
