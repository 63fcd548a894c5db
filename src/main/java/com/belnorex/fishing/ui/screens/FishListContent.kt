/*
 * Draws the fish list followed by a free-text field, and keeps the chosen list index and the typed
 * name from both being active. Tapping a row stores its index in fishIndex and empties customFish.
 * Typing stores the text and sets fishIndex to -1. While loading is true, no row is shown as
 * selected and row taps are ignored, but the text field still accepts input.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnorex.fishing.data.FishOption
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted

@Suppress("MaxLineLength")
private class FishListContent(
    private val fishList: List<FishOption>,
    private val fishIndex: androidx.compose.runtime.MutableIntState,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val customFish: androidx.compose.runtime.MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(appCard: ColumnScope) {
        // A row is highlighted only when its index matches, nothing is loading and the typed name
        // is blank; for example, fishIndex 2 with customFish "x" highlights no row.
        fishList.forEachIndexed { i, fish ->
            val isSelected = fishIndex.intValue == i && !loading.value && customFish.value.isBlank()
            SelectRow(
                name = fish.name,
                desc = fish.description,
                selected = isSelected,
                onClick = {
                    if (!loading.value) {
                        fishIndex.intValue = i
                        // Clearing the typed name is what lets the isSelected check above pass for
                        // the tapped row.
                        customFish.value = ""
                    }
                },
            )
            // Dividers go only between rows: with three fish, indices 0 and 1 each get one and
            // index 2 gets none, because the divider below closes the list.
            if (i != fishList.lastIndex) {
                HorizontalDivider(color = borderColor)
            }
        }
        HorizontalDivider(color = borderColor)
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description leaves this decorative icon unannounced by accessibility
            // services.
            Icon(Icons.Filled.Edit, null, modifier = Modifier.size(16.dp), tint = textMuted)
            Spacer(Modifier.width(4.dp))
            OutlinedTextField(
                value = customFish.value,
                onValueChange = {
                    // A typed name replaces any selection from the list
                    customFish.value = it
                    fishIndex.intValue = -1
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(fontSize = 14.sp),
                placeholder = { Text("手写鱼种...", fontSize = 14.sp) },
                singleLine = true,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primary,
                        unfocusedBorderColor = borderColor,
                    ),
            )
        }
    }
}
