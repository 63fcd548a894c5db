/*
 * Supplies a 20dp star icon for level search as a composable lambda, ready to pass into an icon
 * slot.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The content description is the text accessibility services read out, because the star image
 * alone has no spoken label.
 */
internal val FishingMapScreenLevelSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Star,
        contentDescription = "等级检索",
        modifier = Modifier.size(20.dp)
    )
}
