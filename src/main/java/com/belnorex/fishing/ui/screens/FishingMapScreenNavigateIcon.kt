/*
 * Supplies a 20dp near-me icon for navigating to a location, wrapped as a composable lambda for an
 * icon slot.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The content description is what accessibility services announce, since the arrow image alone has
 * no spoken label.
 */
internal val FishingMapScreenNavigateIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.NearMe,
        contentDescription = "导航到此位置",
        modifier = Modifier.size(20.dp)
    )
}
