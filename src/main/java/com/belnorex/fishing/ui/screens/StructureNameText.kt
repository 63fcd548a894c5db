/*
 * Renders the name at position i of a list as one line of small teal text, cut with an ellipsis
 * when it overflows.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class StructureNameText(
    private val names: List<String>,
    private val i: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // names[i] throws if i is outside the list, so the caller must pass a valid index.
        Text(
            names[i],
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            fontSize = 11.sp,
            color = Color(0xFF2E7D96),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

}
