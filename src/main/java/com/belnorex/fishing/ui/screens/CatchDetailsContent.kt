package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SetMeal
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.FishCatchItem
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary

// Card content listing the catches, each row editable as fish name, count and weight.
@Composable
internal fun ColumnScope.CatchDetailsContent(
    editCatches: MutableState<List<FishCatchItem>>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.SetMeal, null, Modifier.size(18.dp), tint = primary)
        Spacer(Modifier.width(8.dp)); Text("鱼获详情", fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = textPrimary)
        Spacer(Modifier.weight(1f)); Text("可手动修改", fontSize = 11.sp, color = textMuted)
    }
    Spacer(Modifier.height(12.dp))

    // Each edit action copies the list, changes one item and assigns a new list, because List is
    // read-only and the state only updates on reassignment. Actions are built with the loop index i.
    for ((i, c) in editCatches.value.withIndex()) {
        // Dividers go only between rows, never above the first.
        if (i > 0) { Spacer(Modifier.height(6.dp)); HorizontalDivider(color = borderColor.copy(alpha = 0.5f)); Spacer(Modifier.height(6.dp)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = c.fishName, onValueChange = RenameCatchAction(editCatches, i), modifier = Modifier.weight(1f), textStyle = TextStyle(fontSize = 13.sp), label = { Text("鱼种") }, singleLine = true)
            Spacer(Modifier.width(4.dp))
            // Text that does not parse as an Int stores 0, so the field only ever shows a number.
            OutlinedTextField(value = "${c.count}", onValueChange = EditCatchCountAction(editCatches, i), modifier = Modifier.width(56.dp), textStyle = TextStyle(fontSize = 13.sp), label = { Text("数量") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            Spacer(Modifier.width(4.dp))
            // Unparseable text stores 0.0. The field shows the Double's own text, so typing 2
            // displays "2.0".
            OutlinedTextField(value = "${c.weight}", onValueChange = EditCatchWeightAction(editCatches, i), modifier = Modifier.width(64.dp), textStyle = TextStyle(fontSize = 13.sp), label = { Text("kg") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            // Removes the row at index i from the current list. Later rows shift up one place.
            Icon(Icons.Filled.Close, null, Modifier.size(20.dp).clickable(onClick = RemoveCatchAction(editCatches, i)), tint = Color.Red.copy(alpha = 0.6f))
        }
    }
    // New rows start with a blank name, count 0 and weight 0.0.
    TextButton(onClick = AddCatchAction(editCatches)) { Text("+ 添加鱼种", fontSize = 12.sp, color = primary) }
}
