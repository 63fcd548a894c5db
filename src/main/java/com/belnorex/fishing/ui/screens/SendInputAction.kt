/*
 * Invoking this sends the trimmed input as type "text", then empties the field after doSend has
 * read it.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

private class SendInputAction(
    private val doSend: (String, String) -> Unit,
    private val input: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        doSend(input.value.trim(), "text")
        input.value = ""
    }
}
