/*
 * Loads the time-machine forecast days once, when the screen enters composition, and keeps them in
 * remembered state along with the selected day index, a loading flag, an error message and the
 * fish whose guide dialog is open. Rendering picks one of three states: a spinner while loading,
 * an empty or error message, or the detail cards for the selected day. Tapping a day selector
 * changes selectedIdx, which recomposes every card below it. A fish card's guide button sets
 * guideFish to open the dialog, and its spot button passes the fish name to onNavigateToSpot.
 * Free-text guide, tips and hook advice go through replaceTimeApprox before they are shown.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.FishInfoData
import com.belnorex.fishing.data.TimeMachineDay
import com.belnorex.fishing.data.fetchTimeMachine
import com.belnorex.fishing.ui.theme.accent
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.cardWhite
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.primaryDark
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary

/** 将文本中的具体时刻（含时间段）改写为约略的整点说法 */
private fun replaceTimeApprox(text: String): String {
    // The range pass must run first. Otherwise the single-time pass below would rewrite both ends
    // of a range separately and leave the separator between two "点左右" phrases. For example,
    // "05:30-07:00" gives start 5 and end 7, so it becomes "5点至7点左右". Both ASCII and full-width
    // colons are accepted, with -, ~, —, 到 or 至 as the separator.
    val rangesReplaced = Regex("(\\d{1,2}[:：]\\d{2})[-~—到至](\\d{1,2}[:：]\\d{2})").replace(text) { m ->
        val startHour = m.groupValues[1].split(':', '：')[0].toInt()
        val endHour = m.groupValues[2].split(':', '：')[0].toInt()
        "${startHour}点至${endHour}点左右"
    }
    // Second pass for the times still left standalone, e.g. "18:40" becomes "18点左右". Hours are not
    // range-checked, so "25:00" would read "25点左右".
    return Regex("\\d{1,2}[:：]\\d{2}").replace(rangesReplaced) { m ->
        "${m.value.split(':', '：')[0].toInt()}点左右"
    }
}

/** 时光机主屏 */
@Composable
fun TimeMachineScreen(
    onBack: () -> Unit,
    onNavigateToSpot: (String) -> Unit = {}
) {
    // Starts empty and is filled only by the effect below. Nothing else writes it, so the list
    // stays fixed once loaded.
    var days by remember { mutableStateOf<List<TimeMachineDay>>(emptyList()) }
    // Written only by DaySelector clicks with indices taken from days, so it stays within the
    // list's bounds after loading.
    var selectedIdx by remember { mutableStateOf(0) }
    // Starts true so the very first composition shows the spinner, and is cleared once the fetch
    // attempt ends.
    var loading by remember { mutableStateOf(true) }
    // Read only in the empty-list branch, so a message here is visible only when days is empty.
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null value is what makes the dialog appear. Both dismissing the dialog and its close
    // button set it back to null.
    var guideFish by remember { mutableStateOf<FishInfoData?>(null) }  // 攻略弹窗

    // The Unit key makes this run once per entry into composition, so recomposition (for example
    // after a day tap) does not fetch again.
    LaunchedEffect(Unit) {
        try {
            days = fetchTimeMachine()
            // Turns an empty but successful result into a message, so the empty branch explains
            // the state instead of showing its generic fallback.
            if (days.isEmpty()) error = "暂无时光机数据"
        } catch (e: Exception) {
            // e.message may be null. In that case the empty branch falls back to "暂无预报数据".
            error = e.message
        }
        // Placed after the try/catch so the spinner is cleared after both success and a caught
        // failure.
        loading = false
    }

    // ==================== 攻略弹窗 ====================
    guideFish?.let { fish ->
        AlertDialog(
            onDismissRequest = { guideFish = null },
            confirmButton = { TextButton(onClick = { guideFish = null }) { Text("关闭", color = primary) } },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.MenuBook, null, Modifier.size(20.dp), tint = primary)
                    Spacer(Modifier.width(8.dp))
                    Text("${fish.name} - 钓鱼攻略", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = textPrimary)
                }
            },
            text = {
                Column {
                    // Each section appears only when its text is non-blank. If both are blank, the
                    // dialog shows just its title and close button.
                    if (fish.guide.isNotBlank()) {
                        Text("推荐钓法", color = primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Text(replaceTimeApprox(fish.guide), color = textSecondary, fontSize = 14.sp, lineHeight = 22.sp)
                    }
                    if (fish.tips.isNotBlank()) {
                        // This gap is added whenever tips exist, even when the guide section above
                        // was skipped, so a tips-only dialog opens with a 16dp gap.
                        Spacer(Modifier.height(16.dp))
                        Text("注意事项", color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Text(replaceTimeApprox(fish.tips), color = textSecondary, fontSize = 14.sp, lineHeight = 22.sp)
                    }
                }
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = cardWhite
        )
    }

    // The early returns below leave the scaffold content lambda, so each state renders only its
    // own block.
    ScreenScaffold(title = "时光机", onBack = onBack) {
        if (loading) {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = primary)
            }
            return@ScreenScaffold
        }

        // Reached only after loading has finished, with either a failed fetch or a successful
        // empty result.
        if (days.isEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().padding(top = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Filled.Schedule, null, Modifier.size(48.dp), tint = textMuted)
                Spacer(Modifier.height(12.dp))
                Text(error ?: "暂无预报数据", color = textMuted, fontSize = 14.sp)
            }
            return@ScreenScaffold
        }

        // A defensive guard. selectedIdx only ever holds indices from days, so this normally
        // yields a day.
        val day = days.getOrNull(selectedIdx) ?: return@ScreenScaffold

        // ==================== 日期选择器 ====================
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) splits the row width equally among all days with no scrolling, so more
            // days make each selector narrower.
            days.forEachIndexed { i, d ->
                DaySelector(
                    label = d.dayLabel.ifBlank { d.date },
                    score = d.suitability.score,
                    selected = i == selectedIdx,
                    onClick = { selectedIdx = i },
                    modifier = Modifier.weight(1f)
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // ==================== 适宜度 Card ====================
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(primary, primaryDark)), RoundedCornerShape(24.dp))
                .padding(20.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column {
                Text("钓鱼适宜度", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("${day.suitability.score} 分", color = Color.White, fontSize = 48.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    // Thresholds: 75 and above is 适宜, 50 to 74 is 一般, below 50 is 不宜. For example,
                    // 74 gives 一般 and 75 gives 适宜.
                    val label = when {
                        day.suitability.score >= 75 -> "适宜"
                        day.suitability.score >= 50 -> "一般"
                        else -> "不宜"
                    }
                    // The bottom padding lifts the badge off the row's bottom edge, against which
                    // the large score text is aligned.
                    Surface(
                        modifier = Modifier.padding(bottom = 10.dp),
                        shape = RoundedCornerShape(6.dp),
                        color = Color.White.copy(alpha = 0.2f)
                    ) {
                        Text(
                            label,
                            color = Color.White,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    }
                }
                if (day.suitability.description.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(day.suitability.description, color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, lineHeight = 19.sp)
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // ==================== 鱼种卡片 ====================
        val fishes = buildList {
            // A blank name or the literal "N/A" means no fish, so that entry is left out of the
            // card list.
            if (day.bestFish.name.isNotBlank() && day.bestFish.name != "N/A") add("最佳鱼种" to day.bestFish)
            if (day.secondBestFish.name.isNotBlank() && day.secondBestFish.name != "N/A") add("第二推荐" to day.secondBestFish)
        }
        // isFirst comes from the position in the filtered list, not from the rank. If the best
        // fish is missing, the second recommendation gets the highlighted style.
        fishes.forEachIndexed { i, (rank, fish) ->
            TMFishCard(
                rank = rank,
                name = fish.name,
                rate = fish.rate,
                isFirst = i == 0,
                onClick = { guideFish = fish },
                onSpotClick = { onNavigateToSpot(fish.name) }
            )
            // Added after every card, the last one included, which gives the gap before the next
            // section.
            Spacer(Modifier.height(12.dp))
        }

        // ==================== 最佳垂钓时段 ====================
        if (day.bestPeriods.morning.isNotBlank() || day.bestPeriods.evening.isNotBlank()) {
            TMSectionCard("最佳垂钓时段") {
                if (day.bestPeriods.morning.isNotBlank()) {
                    // An empty description is passed, so the slot card still draws its spacer and
                    // an empty description line.
                    TMTimeSlotCard("上午", day.bestPeriods.morning, "")
                    Spacer(Modifier.height(10.dp))
                }
                if (day.bestPeriods.evening.isNotBlank()) {
                    TMTimeSlotCard("下午/晚上", day.bestPeriods.evening, "")
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // ==================== 推荐钓法 ====================
        if (day.methods.isNotEmpty()) {
            TMSectionCard("推荐钓法") {
                // Horizontal scrolling lets a long list of method chips run past the card width
                // instead of wrapping.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    day.methods.forEach { m ->
                        Surface(shape = RoundedCornerShape(10.dp), color = primary.copy(alpha = 0.1f)) {
                            Text(
                                m.name,
                                color = primary,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // ==================== 钩饵建议 ====================
        if (day.hookTips.isNotBlank()) {
            TMSectionCard("钩饵建议") {
                // Hook advice gets the same clock-time rewriting as the dialog text.
                Text(replaceTimeApprox(day.hookTips), color = textSecondary, fontSize = 14.sp, lineHeight = 22.sp)
            }
            Spacer(Modifier.height(16.dp))
        }

        // Trailing space at the end of the scrollable content.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Renders one day tab with its label and score. The Surface is transparent and the inner Box
 * paints the background, so the selected gradient shows through the rounded shape. The caller's
 * modifier carries the equal-width weight, and the click handler is chained onto it.
 */
@Composable
private fun DaySelector(
    label: String,
    score: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The unselected state uses a two-stop brush of the same colour, so both branches produce a
    // Brush for the same background call.
    val bg = if (selected) Brush.horizontalGradient(listOf(primary, primaryDark))
             else Brush.horizontalGradient(listOf(cardWhite, cardWhite))
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = RoundedCornerShape(16.dp),
        color = androidx.compose.ui.graphics.Color.Transparent,
        shadowElevation = if (selected) 4.dp else 1.dp
    ) {
        Box(modifier = Modifier.background(bg, RoundedCornerShape(16.dp)).padding(12.dp), contentAlignment = Alignment.TopStart) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    label,
                    color = if (selected) Color.White else textPrimary,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "$score",
                    color = if (selected) Color.White else primary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "分",
                    color = if (selected) Color.White.copy(alpha = 0.7f) else textMuted,
                    fontSize = 10.sp
                )
            }
        }
    }
}

/**
 * Renders one recommended fish with its rank label, name, bite rate and two buttons. isFirst
 * switches between a white-on-gradient look and a plain card look, using the same transparent
 * Surface and background-brush approach as DaySelector.
 */
@Composable
private fun TMFishCard(
    rank: String,
    name: String,
    rate: Int,
    isFirst: Boolean,
    onClick: () -> Unit,
    onSpotClick: () -> Unit
) {
    // The same-colour brush for the plain card keeps both branches of type Brush.
    val bg = if (isFirst) Brush.horizontalGradient(listOf(primary, primaryDark))
             else Brush.horizontalGradient(listOf(cardWhite, cardWhite))
    val textColor = if (isFirst) Color.White else textPrimary
    val subColor = if (isFirst) Color.White.copy(alpha = 0.7f) else textSecondary

    Surface(
        shape = RoundedCornerShape(20.dp),
        color = androidx.compose.ui.graphics.Color.Transparent,
        shadowElevation = if (isFirst) 4.dp else 1.dp
    ) {
        Box(modifier = Modifier.background(bg, RoundedCornerShape(20.dp)), contentAlignment = Alignment.TopStart) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // 标题行
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(rank, color = subColor, fontSize = 12.sp)
                        Text(name, color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // The rate is shown as given, followed by a percent sign, with no
                        // clamping.
                        Text("$rate%", color = textColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Text("开口率", color = subColor, fontSize = 11.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // 两个按钮：钓鱼攻略 + 找野钓点
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button takes weight(1f), so the guide and spot buttons split the row
                    // equally. The click is placed on the Surface modifier, so the whole pill
                    // responds to taps.
                    Surface(
                        modifier = Modifier.weight(1f).clickable { onClick() },
                        shape = RoundedCornerShape(12.dp),
                        color = if (isFirst) Color.White.copy(alpha = 0.2f)
                                else primary.copy(alpha = 0.1f)
                    ) {
                        Text(
                            "钓鱼攻略",
                            color = if (isFirst) Color.White else primary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                        )
                    }
                    Surface(
                        modifier = Modifier.weight(1f).clickable { onSpotClick() },
                        shape = RoundedCornerShape(12.dp),
                        color = if (isFirst) Color.White.copy(alpha = 0.2f)
                                else accent.copy(alpha = 0.15f)
                    ) {
                        Text(
                            "找野钓点",
                            color = if (isFirst) Color.White else accent,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * A white rounded card with a bold title. The caller's content runs inside the padded Column after
 * a 12dp gap, which is why content receives ColumnScope.
 */
@Composable
private fun TMSectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = cardWhite,
        shadowElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/**
 * A time-slot tile with a title, a time badge on the right and a description below. It is internal
 * rather than private, so other screens in the module can use it. The spacer and description Text
 * are always drawn, even when desc is empty.
 */
@Composable
internal fun TMTimeSlotCard(title: String, time: String, desc: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = appBackground
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Surface(shape = RoundedCornerShape(6.dp), color = primary.copy(alpha = 0.12f)) {
                    Text(
                        time,
                        color = primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(desc, color = textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
}
