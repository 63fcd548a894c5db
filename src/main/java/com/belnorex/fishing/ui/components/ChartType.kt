package com.belnorex.fishing.ui.components

/**
 * Private to this file, so only code in ChartType.kt can use it.
 */
private sealed class ChartType {
    data object TideHeight : ChartType()
    data object CurrentSpeed : ChartType()
}
