/*
 * Draws the inside of a photo-picker button in its row: a small gallery icon, a short gap, then a
 * label showing how many images are chosen out of 9.
 */
package com.belnorex.fishing.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.primary

@Composable
internal fun RowScope.PhotoPickerButtonContent(
    imageUris: MutableState<List<Uri>>,
) {
    // With a null contentDescription, screen readers skip the icon and rely on the text label.
    Icon(Icons.Filled.PhotoLibrary, contentDescription = null, modifier = Modifier.size(16.dp), tint = primary)
    Spacer(Modifier.width(6.dp))
    // Reading imageUris.value here recomposes the label whenever the list is replaced; for
    // example, three URIs show 3/9.
    Text("选图片(${imageUris.value.size}/9)", color = primary, fontSize = 13.sp)
}
