/*
 * Renders each method option as a SelectRow whose description adds its suitable fish, with
 * dividers between rows, then an edit icon and a single-line field for a custom method. The row
 * choice in techIndex and the text in customMethod exclude each other: tapping a row clears the
 * text, and typing non-blank text sets the index to -1. A row shows as selected only while the
 * text is blank and nothing is loading.
 */
package com.belnorex.fishing.ui.screens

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
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnorex.fishing.data.MethodOption
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted

import kotlin.collections.lastIndex

// Method options as selectable rows, followed by a free-text field for a custom method
@Composable
internal fun ColumnScope.MasterTechRows(
    techList: List<MethodOption>,
    techIndex: MutableIntState,
    loading: MutableState<Boolean>,
    customMethod: MutableState<String>,
) {
	techList.forEachIndexed { index, option ->
		val fishText = if (option.suitableFish.isNotEmpty()) {
			"\n适用鱼种：" + option.suitableFish.joinToString(separator = "、")
		} else {
			""
		}
		val text = option.name
		val desc = option.description + fishText
		// While loading, no row appears selected.
		val selected = techIndex.intValue == index && !loading.value
		SelectRow(
			text,
			desc,
			(selected && customMethod.value.isBlank()),
			{
				// Taps are ignored during loading, so the choice cannot change while a request
				// runs.
				if (!loading.value) {
					customMethod.value = ""
					techIndex.intValue = index
				}
			},
		)
		// No divider follows the last row; the one below always separates the list from the custom
		// field.
		if (index != techList.lastIndex) {
			HorizontalDivider(color = borderColor)
		}
	}
	HorizontalDivider(color = borderColor)
	Row(
		verticalAlignment = Alignment.CenterVertically,
		modifier = Modifier
			.fillMaxWidth()
			.padding(horizontal = 4.dp, vertical = 4.dp),
	) {
		Icon(
			Icons.Filled.Edit,
			null,
			Modifier.size(16.dp),
			tint = textMuted,
		)
		Spacer(modifier = Modifier.width(4.dp))
		OutlinedTextField(
			value = customMethod.value,
			onValueChange = {
				customMethod.value = it
				if (it.isNotBlank()) techIndex.intValue = -1
			},
			modifier = Modifier.fillMaxWidth(),
			textStyle = TextStyle(fontSize = 14.sp),
			placeholder = { Text("自定义钓法") },
			singleLine = true,
			colors = OutlinedTextFieldDefaults.colors(
				focusedBorderColor = primary,
				unfocusedBorderColor = borderColor,
			),
		)
	}
}
