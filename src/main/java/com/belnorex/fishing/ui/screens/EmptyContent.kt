/*
 * Composable that emits nothing, for slots that must receive some content.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.Composable

@Composable
internal fun EmptyContent() {
    // 留空
}
