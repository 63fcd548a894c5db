/*
 * Draws the date, time and fishing-spot rows of a log-creation form, reading each displayed value
 * from the MutableState holders passed in. Tapping the date or spot chevron only sets the matching
 * show flag to true, and opening a picker is left to whatever reads that flag. The time row has no
 * tap target, so this code never changes the time.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary

/**
 * The ColumnScope receiver means this can only be called inside a Column, where the three rows
 * stack vertically.
 */
@Composable
fun ColumnScope.CreateLogScreenContent(
    date: MutableState<String>,
    showDatePicker: MutableState<Boolean>,
    time: MutableState<String>,
    spotName: MutableState<String>,
    showSpotPicker: MutableState<Boolean>
) {
            // 日期选择
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.CalendarMonth, null, Modifier.size(18.dp), tint = primary)
                Spacer(Modifier.width(8.dp))
                Text("日期", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The weighted spacer takes all leftover width, which pushes the value text and
                // chevron to the right edge.
                Spacer(Modifier.weight(1f))
                Text(date.value, color = textSecondary, fontSize = 14.sp)
                // Only this 18dp icon is clickable, so taps on the label or the date text do
                // nothing. It only sets the flag and never resets it.
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp)
                    .clickable { showDatePicker.value = true }, tint = textMuted)
            }
            Spacer(Modifier.height(10.dp))
            // The border colour at 60% alpha gives a lighter divider, and the same spacing repeats
            // between rows.
            HorizontalDivider(color = borderColor.copy(alpha = 0.6f))
            Spacer(Modifier.height(10.dp))

            // 时间 display
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Schedule, null, Modifier.size(18.dp), tint = primary)
                Spacer(Modifier.width(8.dp))
                Text("时间", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // No chevron or click handler here, so time is shown read-only.
                Text(time.value, color = textSecondary, fontSize = 14.sp)
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = borderColor.copy(alpha = 0.6f))
            Spacer(Modifier.height(10.dp))

            // 钓点选择
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.LocationOn, null, Modifier.size(18.dp), tint = primary)
                Spacer(Modifier.width(8.dp))
                Text("钓点", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // An empty name shows the placeholder in the muted colour. For example, "" renders
                // the placeholder in textMuted, while a chosen name renders in textSecondary.
                Text(spotName.value.ifEmpty { "点击选择" }, color = if(spotName.value.isEmpty()) textMuted else textSecondary, fontSize = 14.sp)
                // Unlike the date chevron, this one has a content description for accessibility
                // services.
                Icon(Icons.Filled.ChevronRight, "选择钓点", Modifier.size(18.dp)
                    .clickable { showSpotPicker.value = true }, tint = textMuted)
            }
}
