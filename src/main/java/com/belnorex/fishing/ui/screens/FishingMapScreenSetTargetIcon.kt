/*
 * Supplies a 20dp push-pin icon for setting a target, wrapped as a composable lambda for an icon
 * slot.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The content description gives screen readers a spoken label; the 20dp size matches the other map
 * screen icons.
 */
internal val FishingMapScreenSetTargetIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.PushPin,
        contentDescription = "设为目标",
        modifier = Modifier.size(20.dp)
    )
}
