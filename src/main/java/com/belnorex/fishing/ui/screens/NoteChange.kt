/*
 * Function object that writes each text it receives into the note state.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class NoteChange(
    private val note: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        note.value = text
    }
}
