package com.belnorex.fishing.ui.components

/**
 * Which series TideLineChart's single-series chart draws.
 */
internal sealed class ChartType {
    data object TideHeight : ChartType()
    data object CurrentSpeed : ChartType()
}
