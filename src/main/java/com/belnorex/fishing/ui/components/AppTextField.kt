/*
 * Wraps OutlinedTextField as a controlled single-line input with the app's colours and 13 sp text
 * for both input and placeholder. The field shows only value and sends each edit to onChange. The
 * caller must store the edit and pass it back, or typing has no visible effect.
 */
package com.belnorex.fishing.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textHint
import com.belnorex.fishing.ui.theme.textPrimary

/** 单行输入框，占位文字为灰色提示 */
@Composable
fun AppTextField(value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    // Only the border colours are overridden, switching between primary when focused and
    // borderColor otherwise; every other colour keeps the Material default.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        placeholder = { Text(placeholder, color = textHint, fontSize = 13.sp) },
        singleLine = true,
        textStyle = TextStyle(color = textPrimary, fontSize = 13.sp),
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primary, unfocusedBorderColor = borderColor),
    )
}
