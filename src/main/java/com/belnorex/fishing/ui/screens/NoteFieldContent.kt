/*
 * Draws the note section of a form inside a column: a header row with an icon and label, a gap,
 * then a fixed-height outlined text field. The field shows the current value of the shared note
 * state and passes each edit to a NoteChange built from that same state. The caller owns the
 * state, so the text lives as long as the caller keeps it.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textPrimary

/**
 * Holds only the caller's note state, so this class keeps no text of its own.
 */
internal class NoteFieldContent(private val note: MutableState<String>) {
    /**
     * As a ColumnScope extension it can only be called inside a Column, which stacks the header
     * row, spacer and field vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the icon as decorative, so accessibility services
            // read only the label beside it.
            Icon(Icons.Filled.EditNote, contentDescription = null, modifier = Modifier.size(18.dp), tint = primary)
            Spacer(modifier = Modifier.width(8.dp))
            Text("备注", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(modifier = Modifier.height(8.dp))
        // remember keeps one NoteChange across recompositions instead of building a new callback
        // each time. No key is needed because note never changes for this instance.
        OutlinedTextField(
            value = note.value,
            onValueChange = remember { NoteChange(note) },
            modifier = Modifier.fillMaxWidth().height(100.dp),
            textStyle = TextStyle(color = textPrimary, fontSize = 13.sp),
            placeholder = { Text("添加备注") },
            shape = RoundedCornerShape(12.dp)
        )
    }

}
