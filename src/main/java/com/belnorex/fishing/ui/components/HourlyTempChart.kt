/*
 * Draws a horizontally scrollable line chart of hourly temperatures that keeps only odd-hour
 * entries, sorted by hour, and colours each point and segment by daytime or night. Before drawing
 * it pads the temperature range and finds the pair of neighbouring sampled points whose hours
 * enclose the current time. A one-shot effect then scrolls so that pair sits near the middle. The
 * Canvas paints a grid with degree labels, a highlight over that pair, the segments, the dots, and
 * the hour labels and emoji beneath each point. LegendDot draws the two legend entries above the
 * chart.
 */
package com.belnorex.fishing.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.HourTemp
import com.belnorex.fishing.ui.theme.nightBlack
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textSecondary
import com.belnorex.fishing.ui.theme.warmOrange
import java.util.Calendar
import kotlinx.coroutines.delay

/**
 * Horizontal room per sampled point; for 12 points the chart is 12 × 36 + 56 = 488dp wide.
 */
private val pointWidth = 36.dp

/**
 * Checks run in order and the first match wins, so text holding both 雨 and 雷 gets the storm symbol
 * because that test comes before plain 雨; text matching no test gets the default cloud.
 */
private fun textToEmoji(text: String): String = when {
    text.contains("晴") -> "☀"
    text.contains("多云") || text.contains("阴") -> "⛅"
    text.contains("雨") && text.contains("雷") -> "⛈"
    text.contains("雨") && text.contains("雪") -> "🌨"
    text.contains("雨") -> "🌧"
    text.contains("雪") -> "❄"
    text.contains("雾") || text.contains("霾") -> "🌫"
    text.contains("风") -> "💨"
    else -> "☁"
}

/** 横向滚动的逐时温度折线图，日间/夜间分色 */
@Composable
fun HourlyTempChart(data: List<HourTemp>, modifier: Modifier = Modifier) {
    // 隔 2 小时采样，奇数点（1,3,5,...）
    val sampled = data.filter { (it.time.substring(0, 2).toIntOrNull() ?: 0) % 2 == 1 }.sortedBy { it.time.substring(0, 2).toIntOrNull() ?: 0 }

    // An hour that does not parse counts as 0, which is even, so it is filtered out; if no odd
    // hours remain, nothing is emitted, not even the legend.
    if (sampled.isEmpty()) return

    // chartHeight is the plot height; the paddings become Canvas padding, so they sit outside the
    // draw area and hold the axis, hour and emoji labels.
    val chartHeight = 160.dp
    val paddingLeft = 48.dp
    val paddingRight = 40.dp
    val paddingTop = 20.dp
    val paddingBottom = 52.dp

    val chartWidth = pointWidth * sampled.size + 56.dp

    val density = LocalDensity.current
    val paddingLeftPx = with(density) { paddingLeft.toPx() }
    val paddingRightPx = with(density) { paddingRight.toPx() }
    val totalWidthPx = with(density) { chartWidth.toPx() }
    // This matches the Canvas draw width, because the Canvas padding removes the same left and
    // right insets; the scroll estimate depends on that.
    val chartWidthPx = totalWidthPx - paddingLeftPx - paddingRightPx

    // Three degrees of headroom above the warmest point leave space for the labels drawn above the
    // dots.
    val maxTemp = (sampled.maxOf { it.temp.toFloat() } + 3f)
    // it - 3 is always below it - 1, so the floor is three degrees under the coldest point;
    // temperatures of 18 to 26 give a range of 15 to 29.
    val minTemp = (sampled.minOf { it.temp.toFloat() }).let { (it - 3f).coerceAtMost(it - 1f) }
    // With three degrees of padding on each side the range is already at least 6, and the clamp
    // still prevents division by zero.
    val rangeTemp = (maxTemp - minTemp).coerceAtLeast(1f)

    // 当前 2 小时区间
    val nowCal = Calendar.getInstance()
    val nowHour = nowCal.get(Calendar.HOUR_OF_DAY).toFloat()
    // The current time as a fractional hour, so 14:30 becomes 14.5.
    val nowH = nowHour + nowCal.get(Calendar.MINUTE) / 60f
    val nPts = sampled.size
    val hoursArr = sampled.map { it.time.substring(0, 2).toIntOrNull() }
    // For a single point both indices are 0; otherwise the band defaults to the whole span until a
    // match is found.
    var bandStart = 0; var bandEnd = (nPts - 1).coerceAtLeast(0)
    var found = false
    // This finds the first neighbouring pair whose hours enclose nowH, both ends included; when a
    // > b the pair is treated as crossing midnight, so 23→1 matches 23.5 and 0.5.
    for (i in 0 until nPts - 1) {
        val a = hoursArr[i]?.toFloat() ?: 0f
        val b = hoursArr[i + 1]?.toFloat() ?: 0f
        val inRange = if (a <= b) {
            a <= nowH && nowH <= b // 普通区间
        } else {
            nowH >= a || nowH <= b // 跨午夜区间（如 23:00→01:00）
        }
        if (inRange) { bandStart = i; bandEnd = i + 1; found = true; break }
    }
    // If no pair matched, the time lies outside the sampled hours, so the band snaps to the last
    // pair when the time is later and the first pair when it is earlier; with hours 1 to 23 at
    // 23.5 the band is 21→23.
    if (!found && nPts >= 2) {
        val firstAxisH = hoursArr[0]?.toFloat() ?: 0f
        val lastAxisH = hoursArr[nPts - 1]?.toFloat() ?: 0f
        if (nowH >= lastAxisH) {
            bandStart = nPts - 2; bandEnd = nPts - 1
        } else if (nowH <= firstAxisH) {
            bandStart = 0; bandEnd = 1
        }
    }
    val bandStartH = hoursArr[bandStart]?.toFloat() ?: 0f
    val bandEndH = hoursArr[bandEnd]?.toFloat() ?: 2f
    // This uses the same inclusive, midnight-aware test as the search loop and decides whether the
    // highlight is drawn.
    fun inBand(a: Float, b: Float, x: Float): Boolean {
        return if (a <= b) a <= x && x <= b else x >= a || x <= b
    }

    val scrollState = rememberScrollState()

    // 延迟后滚动到当前时间区间中央
    LaunchedEffect(Unit) {
        delay(300)
        // 可视宽度按最多 1080px 估算
        val viewportPx = totalWidthPx.coerceAtMost(1080f)
        // 计算 nowH 逼近的两个采样点（bandStart/bandEnd）的像素偏移
        val stepX0 = if (nPts > 1) chartWidthPx / (nPts - 1) else 0f
        // This is the midpoint of the two band points plus the left inset; with 12 points and a
        // band from index 6 to 7 it is 6.5 steps in.
        val targetX = stepX0 * (bandStart + bandEnd) / 2f + paddingLeftPx
        // The target is clamped at 0 so an early band does not give a negative scroll;
        // animateScrollTo limits the upper end itself.
        val scrollTo = (targetX - viewportPx / 2f).toInt().coerceAtLeast(0)
        scrollState.animateScrollTo(scrollTo)
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 图例
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            LegendDot(warmOrange, "日间温度")
            Spacer(modifier = Modifier.width(20.dp))
            LegendDot(nightBlack, "夜间温度")
        }

        Spacer(modifier = Modifier.height(8.dp))

        Box(modifier = Modifier.fillMaxWidth().horizontalScroll(scrollState), contentAlignment = Alignment.TopStart) {
            Canvas(
                modifier = Modifier
                    .width(chartWidth)
                    .height(chartHeight + paddingTop + paddingBottom)
                    .padding(start = paddingLeft, top = paddingTop, end = paddingRight, bottom = paddingBottom)
            ) {
                val w = size.width
                val h = size.height
                val n = sampled.size
                // One point gives no step width, because n - 1 would be 0, so the canvas draws
                // nothing.
                if (n < 2) return@Canvas

                val stepX = w / (n - 1)

                // Maps temperature linearly so minTemp sits at the bottom (y = h) and maxTemp at
                // the top; with min 15 and range 14, 22° lands at mid-height.
                fun point(i: Int) = Offset(
                    stepX * i,
                    h - ((sampled[i].temp - minTemp) / rangeTemp) * h
                )

                // 背景网格
                for (g in 0..4) {
                    // Five lines run evenly from top to bottom, labelled from maxTemp down to
                    // minTemp; toInt truncates, and x = -38 with right alignment puts the text in
                    // the left padding.
                    val y = h * g / 4f
                    val temp = maxTemp - (rangeTemp * g / 4f)
                    drawLine(
                        color = Color(0x20AAAAAA),
                        start = Offset(0f, y),
                        end = Offset(w, y),
                        strokeWidth = 1f
                    )
                    drawContext.canvas.nativeCanvas.drawText(
                        "${temp.toInt()}°",
                        -38f, y + 10f,
                        android.graphics.Paint().apply {
                            color = textSecondary.toArgb()
                            textSize = 32f
                            textAlign = android.graphics.Paint.Align.RIGHT
                            isAntiAlias = true
                        }
                    )
                }

                drawLine(Color(0x30AAAAAA), start = Offset(0f, 0f), end = Offset(0f, h), strokeWidth = 1f)

                // 当前 2 小时区间背景色（夜间 23:00-01:00 整点不高亮）
                if (inBand(bandStartH, bandEndH, nowH) && !(nowH >= 23f) && !(nowH <= 1f)) {
                    val x1 = stepX * bandStart; val x2 = stepX * bandEnd
                    drawContext.canvas.nativeCanvas.drawRoundRect(
                        x1, 0f, x2, h, 14f, 14f,
                        android.graphics.Paint().apply {
                            color = textSecondary.copy(alpha = 0.2f).toArgb()
                            isAntiAlias = true
                            style = android.graphics.Paint.Style.FILL
                        }
                    )
                }

                // 折线段（日/夜颜色分别绘制）
                for (i in 0 until n - 1) {
                    val p1 = point(i)
                    val p2 = point(i + 1)
                    // A segment is day-coloured only when both of its ends are daytime, so any
                    // day-night transition is drawn in the night colour.
                    val segColor = if (sampled[i].isDaytime && sampled[i + 1].isDaytime) warmOrange else nightBlack
                    drawLine(segColor, p1, p2, strokeWidth = 4f)
                }

                // 数据点
                for (i in 0 until n) {
                    val p = point(i)
                    // A white inner circle over the coloured dot makes a ring; the temperature
                    // label sits 24px above it, and the hour label and emoji sit below h in the
                    // bottom padding.
                    val dotColor = if (sampled[i].isDaytime) warmOrange else nightBlack
                    drawCircle(dotColor, radius = 7f, center = p)
                    drawCircle(Color.White, radius = 3.5f, center = p)

                    // 温度标注
                    drawContext.canvas.nativeCanvas.drawText(
                        "${sampled[i].temp}°",
                        p.x, p.y - 24f,
                        android.graphics.Paint().apply {
                            color = dotColor.toArgb()
                            textSize = 30f
                            textAlign = android.graphics.Paint.Align.CENTER
                            isFakeBoldText = true
                            isAntiAlias = true
                        }
                    )

                    // 时间标注
                    drawContext.canvas.nativeCanvas.drawText(
                        "${sampled[i].time.substring(0, 2)}时",
                        p.x, h + 26f,
                        android.graphics.Paint().apply {
                            color = textMuted.toArgb()
                            textSize = 30f
                            textAlign = android.graphics.Paint.Align.CENTER
                            isAntiAlias = true
                        }
                    )

                    // 天气 emoji 标注
                    if (sampled[i].text.isNotBlank()) {
                        // Blank text gets no emoji, because textToEmoji would otherwise return the
                        // default cloud.
                        val emoji = textToEmoji(sampled[i].text)
                        drawContext.canvas.nativeCanvas.drawText(
                            emoji,
                            p.x, h + 58f,
                            android.graphics.Paint().apply {
                                textSize = 38f
                                textAlign = android.graphics.Paint.Align.CENTER
                                isAntiAlias = true
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a 10dp filled circle in the given colour, followed by its label in the secondary text
 * colour.
 */
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Canvas(modifier = Modifier.size(10.dp)) {
            drawCircle(color)
        }
        Spacer(modifier = Modifier.width(6.dp))
        Text(label, color = textSecondary, fontSize = 12.sp)
    }
}
