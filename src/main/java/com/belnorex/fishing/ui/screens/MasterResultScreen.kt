/*
 * Renders the result page of a fishing plan. MasterResultScreen reads the stored advice, fish and
 * method from MasterResultStore, and substitutes a placeholder MasterAdvice from fallbackAdvice
 * when no advice is stored. It then lays out a gradient banner followed by section cards. Text
 * fields pass through two label helpers that bold the part up to a separator and show the rest as
 * body, either on the same row or below it. extractLevel splits the suitability and difficulty
 * strings into a headline and a description for the banner. Most sections, including the bait pie
 * drawn by BaitPie, appear only when their fields are non-blank.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.BaitSlice
import com.belnorex.fishing.data.MasterAdvice
import com.belnorex.fishing.data.MasterResultStore
import com.belnorex.fishing.data.TimeSuggestion
import com.belnorex.fishing.ui.components.SectionCard
import com.belnorex.fishing.ui.theme.PieBlue
import com.belnorex.fishing.ui.theme.PieGray
import com.belnorex.fishing.ui.theme.PieOrange
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.primaryDark
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary
import com.belnorex.fishing.ui.theme.warmOrange

/* ── 分隔符前的标签加粗显示，其后接正文 ── */
@Composable
fun ColonLabelText(
    text: String,
    bodyColor: Color = textSecondary,
    bodySize: TextUnit = 13.sp
) {
    // The index must be above 0 and below the last position. A missing separator (-1) or one in
    // first place falls through to plain text, and a trailing separator would leave an empty body.
    // Example: with the separator at index 4 of a 10-character string, the label is characters 0–4
    // including the separator, and the value is characters 5–9 with leading whitespace removed.
    val idx = text.indexOfAny(charArrayOf())
    if (idx > 0 && idx < text.length - 1) {
        val label = text.substring(0, idx + 1)
        val value = text.substring(idx + 1).trimStart()
        Row(horizontalArrangement = Arrangement.Start) {
            Text(label, color = textPrimary, fontSize = bodySize, fontWeight = FontWeight.Bold)
            // Label and value sit side by side in a Row, so a long value wraps within the width
            // left beside the label rather than under it.
            Text(value, color = bodyColor, fontSize = bodySize, lineHeight = 20.sp)
        }
    } else {
        Text(text, color = bodyColor, fontSize = bodySize, lineHeight = 20.sp)
    }
}

/**
 * Uses the same split rule as ColonLabelText, but the bold label goes on its own line with a 4.dp
 * gap above the body. It is used for the longer texts: spot selection, technique and precautions.
 */
@Composable
private fun ColonNewlineText(
    text: String,
    bodyColor: Color = textSecondary,
    bodySize: TextUnit = 13.sp
) {
    val idx = text.indexOfAny(charArrayOf())
    if (idx > 0 && idx < text.length - 1) {
        val label = text.substring(0, idx + 1)
        val value = text.substring(idx + 1).trimStart()
        Column {
            Text(label, color = textPrimary, fontSize = bodySize, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(value, color = bodyColor, fontSize = bodySize, lineHeight = 20.sp)
        }
    } else {
        Text(text, color = bodyColor, fontSize = bodySize, lineHeight = 20.sp)
    }
}

/**
 * Splits at the first character found in candidates. Unlike the label helpers, the separator is
 * kept in neither half. A separator at index 0, or none at all, returns the whole text as the
 * first element with an empty second, so the banner shows a headline with no description. Example:
 * with the separator at index 3, the first element is characters 0–2 and the second is everything
 * from index 4 on.
 */
private fun extractLevel(text: String): Pair<String, String> {
    val candidates = ""
    val idx = text.indexOfFirst { it in candidates }
    if (idx > 0) {
        val label = text.substring(0, idx).trimEnd(*charArrayOf())
        val value = text.substring(idx + 1).trimStart(*charArrayOf())
        return label to value
    }
    return text to ""
}

@Composable
fun MasterResultScreen(
    onBack: () -> Unit
) {
    // advice may be null; in that case fallbackAdvice supplies a placeholder, so every later field
    // access on data has an object to read.
    val advice = MasterResultStore.advice
    val fish = MasterResultStore.selectedFish
    val method = MasterResultStore.selectedMethod
    val data = advice ?: fallbackAdvice(fish, method)

    // Both banner lines come from splitting a single field. A blank half is skipped below, so an
    // unsplit string shows only as a bold 22.sp headline.
    val (rating, ratingDesc) = extractLevel(data.suitability)
    val (difficulty, diffDesc) = extractLevel(data.difficulty)

    ScreenScaffold(title = "专属钓鱼方案", onBack = onBack) {
        // ── 顶部渐变横幅 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(primary, primaryDark)
                    ),
                    shape = RoundedCornerShape(24.dp)
                )
                .padding(20.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Each headline and description is shown only when non-blank. The 12.dp spacer
                // before the difficulty sits inside its own check, so an empty difficulty adds no
                // gap.
                if (rating.isNotBlank()) {
                    Text(rating, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                }
                if (ratingDesc.isNotBlank()) {
                    Text(
                        ratingDesc,
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 13.sp,
                        lineHeight = 20.sp
                    )
                }
                if (difficulty.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(difficulty, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                }
                if (diffDesc.isNotBlank()) {
                    Text(
                        diffDesc,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 13.sp,
                        lineHeight = 20.sp
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        SectionCard(title = "") {
            // The full suitability string is shown again here through ColonLabelText, unsplit, in
            // addition to the banner's split version.
            ColonLabelText(data.suitability)
        }

        Spacer(Modifier.height(16.dp))

        SectionCard(title = "") {
            // Each part of SpotSelection gets its own labelled paragraph; blank parts are left out.
            listOf("优先位置" to data.spotSelection.priority, "备选位置" to data.spotSelection.alternative, "水深" to data.spotSelection.depth)
                .filter { it.second.isNotBlank() }
                .forEach { (label, value) -> ColonNewlineText("$label：$value"); Spacer(Modifier.height(8.dp)) }
        }

        Spacer(Modifier.height(16.dp))

        SectionCard(title = "") {
            val rig = data.rigAndTackle
            // Rig parts with blank values are dropped. Each remaining part becomes one
            // "label：value" string for ColonLabelText, which bolds the label only when it finds
            // its separator.
            listOf("鱼竿" to rig.rod, "主线" to rig.mainLine, "子线" to rig.leader, "鱼钩" to rig.hook, "浮漂" to rig.float)
                .filter { it.second.isNotBlank() }
                .forEach { (label, value) -> ColonLabelText("$label：$value") }
        }

        Spacer(Modifier.height(16.dp))

        // 饵料：baits as a pie of BaitSlice, coloured in turn, then the description
        val bait = data.baitSuggestion
        // Colours cycle by index modulo 3: the first and fourth baits are orange, the second blue
        // and the third gray. With four baits, the last and first wedges, which meet at the top of
        // the pie, share a colour.
        val slices = bait.baits.mapIndexed { i, b -> BaitSlice(b.name, b.percentage, listOf(PieOrange, PieBlue, PieGray)[i % 3]) }
        // The card and its trailing spacer appear only when there is a pie or a description to
        // show. The title switches on isArtificial.
        if (slices.isNotEmpty() || bait.description.isNotBlank()) {
            SectionCard(title = if (bait.isArtificial) "拟饵推荐" else "饵料推荐") {
                if (slices.isNotEmpty()) BaitPie(slices)
                if (bait.description.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    ColonLabelText(bait.description)
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        if (data.technique.isNotBlank()) {
            SectionCard(title = "") {
                ColonNewlineText(data.technique)
            }
            Spacer(Modifier.height(16.dp))
        }

        // The card appears when either time is non-blank. The spacer before the second-best row is
        // inside that row's check, so a lone second-best time starts at the top of the card.
        if (data.timeSuggestion.bestTime.isNotBlank() || data.timeSuggestion.secondBest.isNotBlank()) {
            SectionCard(title = "最佳出钓时间") {
                if (data.timeSuggestion.bestTime.isNotBlank()) {
                    Row {
                        // The label is pinned to Top so it stays level with the first line when
                        // the time text wraps onto several lines.
                        Text("最优时段：", color = textPrimary, fontWeight = FontWeight.Bold,
                            fontSize = 13.sp, modifier = Modifier.align(Alignment.Top))
                        Text(data.timeSuggestion.bestTime, color = textSecondary,
                            fontSize = 13.sp, lineHeight = 20.sp)
                    }
                }
                if (data.timeSuggestion.secondBest.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Row {
                        Text("次优时段：", color = textPrimary, fontWeight = FontWeight.Bold,
                            fontSize = 13.sp, modifier = Modifier.align(Alignment.Top))
                        Text(data.timeSuggestion.secondBest, color = textSecondary,
                            fontSize = 13.sp, lineHeight = 20.sp)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Precautions use a tinted Box with a warning icon instead of SectionCard. The 24.dp
        // spacer after it is the largest on the page.
        if (data.precautions.isNotBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(warmOrange.copy(alpha = 0.08f), RoundedCornerShape(24.dp))
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Icon(
                        Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier
                            .size(20.dp)
                            .padding(top = 2.dp),
                        tint = warmOrange
                    )
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(
                            "",
                            color = textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(6.dp))
                        ColonNewlineText(data.precautions)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/* ── 饵料饼图：扇区按 percent 占总和的比例，右侧为图例 ── */
@Composable
private fun BaitPie(slices: List<BaitSlice>) {
    // Each sweep is a share of the actual sum, not of 100, so a positive total always fills the
    // full circle. coerceAtLeast(1) keeps an all-zero list from dividing by zero; in that case
    // every sweep is 0 and nothing is drawn.
    val total = slices.sumOf { it.percent }.coerceAtLeast(1)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(modifier = Modifier.size(96.dp)) {
            // Drawing starts at -90 degrees, the top of the circle, and drawArc sweeps clockwise.
            // Example: percents 50, 30 and 20 give sweeps 180, 108 and 72, starting at -90, 90 and
            // 198.
            var start = -90f
            slices.forEach { s ->
                val sweep = 360f * s.percent / total
                // useCenter = true closes each arc to the centre, drawing filled wedges rather
                // than outline arcs.
                drawArc(s.color, start, sweep, useCenter = true)
                start += sweep
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            slices.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).background(s.color, RoundedCornerShape(3.dp)))
                    Spacer(Modifier.width(6.dp))
                    // The legend shows the stored percent unchanged. If two baits of 40 each sum
                    // to 80, each reads 40% while its wedge covers half the pie.
                    Text("${s.name} ${s.percent}%", color = textSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Builds a placeholder whose suitability text tells the user that fetching failed and to go back
 * and regenerate the plan. Technique and precautions are empty, so their blank checks hide those
 * sections. Fields not passed here take MasterAdvice's own defaults.
 */
private fun fallbackAdvice(fish: String, method: String): MasterAdvice {
    return MasterAdvice(
        suitability = "数据获取失败，请返回重新生成方案",
        technique = "",
        timeSuggestion = TimeSuggestion(bestTime = ""),
        precautions = ""
    )
}
