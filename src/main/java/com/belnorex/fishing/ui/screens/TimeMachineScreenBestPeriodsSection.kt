/*
 * Builds a column-scoped composable that shows one card for each non-blank best-period text of the
 * day, each paired with a fixed time range.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnorex.fishing.data.TimeMachineDay

private fun BestPeriodsSection(day: TimeMachineDay): @Composable ColumnScope.() -> Unit = {
    if (day.bestPeriods.morning.isNotBlank()) {
        TMTimeSlotCard("黎明黄金窗口", "04:30 - 07:00", day.bestPeriods.morning)
        // The spacer sits inside the morning branch, so an evening card shown alone gets no gap
        // above it.
        Spacer(Modifier.height(10.dp))
    }
    if (day.bestPeriods.evening.isNotBlank()) {
        TMTimeSlotCard("黄昏暖水窗口", "18:30 - 21:00", day.bestPeriods.evening)
    }
}
