/*
 * Draws a 20dp add-location icon used for the new-spot action.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FishingMapScreenNewSpotIcon() {
    // The string is the content description that screen readers announce. With no tint given, the
    // icon takes the surrounding content color.
    Icon(Icons.Default.AddLocation, "新建钓点", Modifier.size(20.dp))
}
