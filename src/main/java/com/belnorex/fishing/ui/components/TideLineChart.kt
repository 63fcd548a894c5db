/*
 * Draws hourly tide height and current speed as horizontally scrollable line charts, with Compose
 * Canvas for shapes and Android Paint for text. TideHeightChart and CurrentSpeedChart both hand
 * their data to TideOrCurrentChart, which picks one series, builds a y-scale, finds the interval
 * holding the current hour and scrolls toward it after a delay. TideCurrentCombinedChart puts tide
 * in the upper half and current in the lower half of one canvas, each with its own scale.
 * MultiDayCombinedChart uses the same split layout with narrower spacing, no auto-scroll and no
 * now bar, and marks only even hours. Every chart places a point by its list index, not its hour,
 * and draws nothing when given fewer than two points.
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
import com.belnorex.fishing.data.TideHourly
import com.belnorex.fishing.ui.theme.TextMuted
import com.belnorex.fishing.ui.theme.TextSecondary
import java.util.Calendar
import kotlinx.coroutines.delay

private val TideBlue = Color(0xFF3B82F6)
private val CurrentGreen = Color(0xFF22C55E)

/**
 * Horizontal space given to each data point, so chart width grows linearly with the point count;
 * MultiDayCombinedChart shadows it with its own smaller value.
 */
private val pointWidth = 36.dp

@Composable
fun TideHeightChart(data: List<TideHourly>, modifier: Modifier = Modifier) {
    TideOrCurrentChart(data, ChartType.TideHeight, modifier)
}

@Composable
fun CurrentSpeedChart(data: List<TideHourly>, modifier: Modifier = Modifier) {
    TideOrCurrentChart(data, ChartType.CurrentSpeed, modifier)
}

@Composable
private fun TideOrCurrentChart(dataPoints: List<TideHourly>, type: ChartType, modifier: Modifier = Modifier) {
    val count = dataPoints.size
    // With fewer than two points the x spacing would divide by count - 1 = 0, and max() on an
    // empty list would throw, so nothing is composed.
    if (count < 2) return

    val now = Calendar.getInstance()
    // Only the whole hour in the device's default time zone is used, so 14:59 counts as 14; it is
    // read again on every recomposition.
    val nowHour = now.get(Calendar.HOUR_OF_DAY).toFloat()

    val isTide = type is ChartType.TideHeight
    val lineColor = if (isTide) TideBlue else CurrentGreen
    val unit = if (isTide) "潮汐高度 (m)" else "潮流速度 (m/s)"

    // One series drives both the scale and the drawing; the other field of each TideHourly is
    // ignored.
    val values = dataPoints.map { if (isTide) it.height.toFloat() else it.current.toFloat() }
    val yMax = values.max()
    // Tide scales start 0.5 below the lowest height, while currents start at zero. With heights
    // 1.0 to 2.0, yMin is 0.5, headroom is 2.3 and range is 1.8.
    val yMin = if (isTide) values.min() - 0.5f else 0f
    val headroom = yMax * 1.15f
    // The 0.5 floor keeps a flat or tiny series from dividing by a near-zero range. The top of the
    // plot, and its top label, is then yMin + range rather than headroom.
    val range = (headroom - yMin).coerceAtLeast(0.5f)

    // 当前时刻在哪个区间
    var leftIdx = 0
    // This default pairs the first and last points. It stays in place when no interval contains
    // the current hour, and then no bar is drawn.
    var rightIdx = (count - 1).coerceAtLeast(1)
    var nowInChart = false
    for (i in 0 until count - 1) {
        // An hour string that does not parse as an integer is treated as 0.
        val h1 = dataPoints[i].hour.toIntOrNull()?.toFloat() ?: 0f
        val h2 = dataPoints[i + 1].hour.toIntOrNull()?.toFloat() ?: 0f
        // Requiring h1 <= h2 means an interval that wraps past midnight, such as 23 followed by 0,
        // never matches here. With hours 13, 14 and the current hour 13, leftIdx lands on the 13
        // point.
        val inRange = h1 <= h2 && nowHour >= h1 && nowHour < h2
        if (inRange) { leftIdx = i; rightIdx = i + 1; nowInChart = true; break }
    }

    // The padding (48 + 40 dp) is taken from this width, so the plot spans pointWidth * count - 32
    // dp. For 24 points that is 920 dp in all and 832 dp of plot.
    val chartWidth = pointWidth * count + 56.dp
    val leftPadding = 48.dp
    val rightPadding = 40.dp

    val density = LocalDensity.current
    // These pixel sizes mirror the Canvas's inner area so that the scroll effect can place points
    // before anything is drawn.
    val chartWidthPx = with(density) { (chartWidth - leftPadding - rightPadding).toPx() }
    val chartStartPx = with(density) { leftPadding.toPx() }
    val totalWidthPx = with(density) { chartWidth.toPx() }

    val scrollState = rememberScrollState()
    // Keyed on Unit, this runs once when the chart enters composition; later data or hour changes
    // do not scroll again.
    LaunchedEffect(Unit) {
        delay(300)
        val pw = chartWidthPx / (count - 1)
        // Targets the middle of the current interval; when no interval matched, that is the middle
        // of the whole series.
        val targetPx = pw * (leftIdx + rightIdx) / 2f
        // The viewport is not measured: its width is taken as the chart width capped at 1080 px.
        // At density 3 with 24 points and the interval 10 to 11, pw is about 108.5 px, the target
        // is about 1139 px, and the scroll goes to 144 + 1139 - 540, about 743 px.
        val viewHalf = totalWidthPx.coerceAtMost(1080f) / 2f
        // A target left of the start clamps to 0.
        scrollState.animateScrollTo((chartStartPx + targetPx - viewHalf).toInt().coerceAtLeast(0))
    }

    Column(modifier = modifier) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            LegendDot(lineColor, unit)
        }
        Spacer(Modifier.height(8.dp))
        // The Canvas is given a fixed width larger than the screen for long series, and this Box
        // lets the user pan across it.
        Box(Modifier.fillMaxWidth().horizontalScroll(scrollState)) {
        Canvas(
            modifier = Modifier
                .width(chartWidth)
                .height(232.dp)
                .padding(start = leftPadding, top = 20.dp, end = rightPadding, bottom = 52.dp)
        ) {
            val canvas = drawContext.canvas.nativeCanvas
            val w = size.width
            val h = size.height
            // Same spacing as the scroll effect used, so the scrolled-to position matches the
            // drawn points.
            val pw = w / (count - 1)

            fun x(i: Int) = pw * i
            // Maps yMin to the bottom (h) and yMin + range to the top (0). With yMin 0.5 and range
            // 1.8, a value of 1.4 sits at mid-height.
            fun y(v: Float) = h - ((v - yMin) / range * h)

            // Y 轴参考线 (5 条)
            for (i in 0..4) {
                val yh = h * i / 4f
                // Labels run from yMin + range at the top line down to yMin at the bottom, in
                // steps of range / 4; text sizes and offsets here are raw pixels, not dp.
                val yv = yMin + range - (range * i / 4f)
                drawLine(Color(0x20AAAAAA), Offset(0f, yh), Offset(w, yh), 1f)
                // Formats with the default locale, so the decimal separator follows the device
                // settings.
                canvas.drawText(
                    String.format("%.1f", yv),
                    -38f, yh + 10f,
                    android.graphics.Paint().apply { color = TextSecondary.toArgb(); textSize = 32f; textAlign = android.graphics.Paint.Align.RIGHT; isAntiAlias = true }
                )
            }

            // Y 轴基准线
            drawLine(Color(0x30AAAAAA), Offset(0f, 0f), Offset(0f, h), 1f)

            // 当前时间半透明长条（6 点之后显示）
            val barMargin = 14f
            // Before 06:00 the bar is skipped even if an interval matched, and so is an unmatched
            // hour.
            if (nowHour >= 6f && nowInChart) {
                // The bar spans the whole matched interval, from one point's x to the next, at
                // full plot height.
                val x1 = x(leftIdx)
                val x2 = x(rightIdx)
                canvas.drawRoundRect(x1, 0f, x2, h, barMargin, barMargin,
                    android.graphics.Paint().apply {
                        color = TextSecondary.copy(alpha = 0.20f).toArgb()
                        isAntiAlias = true; style = android.graphics.Paint.Style.FILL
                    }
                )
            }

            // 绘制数据线和点
            for (i in 0 until count - 1) {
                // Segments join neighbouring indices in list order, whatever their hour values.
                drawLine(lineColor, Offset(x(i), y(values[i])), Offset(x(i + 1), y(values[i + 1])), 4f)
            }
            for (i in 0 until count) {
                val pt = Offset(x(i), y(values[i]))
                // A white inner circle over the coloured one gives each point a ring look.
                drawCircle(lineColor, 7f, pt)
                drawCircle(Color.White, 3.5f, pt)
                // Tide values get one decimal and currents two; each label sits 24 px above its
                // point.
                val valStr = if (isTide) "%.1f".format(values[i]) else "%.2f".format(values[i])
                canvas.drawText(valStr, pt.x, pt.y - 24f,
                    android.graphics.Paint().apply { color = lineColor.toArgb(); textSize = 30f; textAlign = android.graphics.Paint.Align.CENTER; isFakeBoldText = true; isAntiAlias = true }
                )
                // The raw hour string is shown as it arrives, with the 时 suffix, in the bottom
                // padding.
                canvas.drawText("${dataPoints[i].hour}时", pt.x, h + 26f,
                    android.graphics.Paint().apply { color = TextMuted.toArgb(); textSize = 30f; textAlign = android.graphics.Paint.Align.CENTER; isAntiAlias = true }
                )
            }
        }
        }
    }
}

/**
 * Shows a 10 dp coloured dot followed by a label; used for the legends of every chart here.
 */
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(10.dp)) { drawCircle(color) }
        Spacer(Modifier.width(6.dp))
        Text(label, color = TextSecondary, fontSize = 12.sp)
    }
}

// ==================== 潮汐 + 潮流 合并图表 ====================

@Composable
fun TideCurrentCombinedChart(data: List<TideHourly>, modifier: Modifier = Modifier) {
    val count = data.size
    if (count < 2) return

    val now = Calendar.getInstance()
    val nowHour = now.get(Calendar.HOUR_OF_DAY).toFloat()

    val tideValues = data.map { it.height.toFloat() }
    val currentValues = data.map { it.current.toFloat() }
    // Unlike the single chart, the top label is tideMax itself. Heights 1.0 to 2.0 give tideMax
    // 2.3, tideMin 0.5 and tideRange 1.8.
    val tideMax = tideValues.max() * 1.15f
    val tideMin = tideValues.min() - 0.5f
    val tideRange = (tideMax - tideMin).coerceAtLeast(0.5f)
    val speedMax = currentValues.max() * 1.15f
    val speedMin = 0f
    // The 0.5 floor means small currents fill less of the lower half. A peak of 0.2 gives speedMax
    // 0.23 but a range of 0.5.
    val speedRange = (speedMax - speedMin).coerceAtLeast(0.5f)

    // 当前时段
    var leftIdx = 0; var rightIdx = (count - 1).coerceAtLeast(1)
    for (i in 0 until count - 1) {
        val h1 = data[i].hour.toIntOrNull()?.toFloat() ?: 0f
        val h2 = data[i + 1].hour.toIntOrNull()?.toFloat() ?: 0f
        // Also handles a wrapping interval: for hours 23 then 0, only the current hour 23 matches,
        // since no hour is below 0.
        val inRange = if (h1 <= h2) nowHour >= h1 && nowHour < h2 else nowHour >= h1 || nowHour < h2
        if (inRange) { leftIdx = i; rightIdx = i + 1; break }
    }
    // 当前整点索引（用于自动滚动居中）
    val nowIdx = data.indexOfFirst { (it.hour.toIntOrNull()?.toFloat() ?: 0f) == nowHour }.takeIf { it >= 0 } ?: 0

    val chartWidth = pointWidth * count + 56.dp
    // Wider padding than the single chart leaves room for the right-hand axis labels drawn at w +
    // 44.
    val leftPadding = 56.dp
    val rightPadding = 60.dp

    val density = LocalDensity.current
    val chartWidthPx = with(density) { (chartWidth - leftPadding - rightPadding).toPx() }
    val chartStartPx = with(density) { leftPadding.toPx() }
    val totalWidthPx = with(density) { chartWidth.toPx() }

    val scrollState = rememberScrollState()
    LaunchedEffect(Unit) {
        delay(300)
        val pw = chartWidthPx / (count - 1)
        // Centres the current hour's point rather than the middle of the bar interval.
        val targetPx = pw * nowIdx
        val viewHalf = totalWidthPx.coerceAtMost(1080f) / 2f
        scrollState.animateScrollTo((chartStartPx + targetPx - viewHalf).toInt().coerceAtLeast(0))
    }

    Column(modifier = modifier) {
        // 图例：竖排
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            LegendDot(TideBlue, "潮汐高度 (m)")
            Spacer(Modifier.height(4.dp))
            LegendDot(CurrentGreen, "潮流速度 (m/s)")
        }
        Spacer(Modifier.height(8.dp))

        Box(Modifier.fillMaxWidth().horizontalScroll(scrollState)) {
        Canvas(
            modifier = Modifier
                .width(chartWidth)
                .height(368.dp)
                .padding(start = leftPadding, top = 20.dp, end = rightPadding, bottom = 68.dp)
        ) {
            val canvas = drawContext.canvas.nativeCanvas
            val w = size.width
            val h = size.height
            // The upper half holds the tide scale and the lower half holds the speed scale.
            val half = h / 2f
            val pw = w / (count - 1)

            fun x(i: Int) = pw * i
            // tideMin maps to the middle line and tideMin + tideRange to the top.
            fun tideY(v: Float) = half - ((v - tideMin) / tideRange * half)
            // Zero speed maps to the bottom and speedRange to the middle line.
            fun speedY(v: Float) = h - ((v - speedMin) / speedRange * half)

            // 左轴标签（蓝色=潮汐高度）
            for (i in 0..4) {
                val yh = half * i / 4f
                val yv = tideMax - (tideRange * i / 4f)
                drawLine(Color(0x20AAAAAA), Offset(0f, yh), Offset(w, yh), 1f)
                canvas.drawText(
                    String.format("%.1f", yv),
                    -44f, yh + 10f,
                    android.graphics.Paint().apply { color = TideBlue.toArgb(); textSize = 32f; textAlign = android.graphics.Paint.Align.RIGHT; isAntiAlias = true }
                )
            }
            // 右轴标签（绿色=潮流速度）
            for (i in 0..4) {
                // Lines and labels for the lower half; the labels start at speedRange at the
                // middle and fall to 0 at the bottom.
                val yh = half + half * i / 4f
                val yv = speedMin + speedRange - (speedRange * i / 4f)
                drawLine(Color(0x20AAAAAA), Offset(0f, yh), Offset(w, yh), 1f)
                canvas.drawText(
                    String.format("%.1f", yv),
                    w + 44f, yh + 10f,
                    android.graphics.Paint().apply { color = CurrentGreen.toArgb(); textSize = 32f; textAlign = android.graphics.Paint.Align.LEFT; isAntiAlias = true }
                )
            }

            // 中分隔线
            drawLine(Color(0x40AAAAAA), Offset(0f, half), Offset(w, half), 2f)
            // 左轴基准线
            drawLine(Color(0x30AAAAAA), Offset(0f, 0f), Offset(0f, h), 1f)

            // 当前时段半透明长条
            if (rightIdx - leftIdx < count / 2) {
                // No bar appears when nothing matched, because the default span is count - 1. With
                // two or three points, count / 2 is 1, so even a matched interval gets no bar. No
                // 06:00 rule applies here.
                val x1 = x(leftIdx)
                val x2 = x(rightIdx)
                canvas.drawRoundRect(x1, 0f, x2, h, 14f, 14f,
                    android.graphics.Paint().apply { color = TextSecondary.copy(alpha = 0.15f).toArgb(); isAntiAlias = true; style = android.graphics.Paint.Style.FILL }
                )
            }

            // 绘制潮汐线（蓝色）
            for (i in 0 until count - 1) {
                drawLine(TideBlue, Offset(x(i), tideY(tideValues[i])), Offset(x(i + 1), tideY(tideValues[i + 1])), 4f)
            }
            // 绘制潮流线（绿色）
            for (i in 0 until count - 1) {
                drawLine(CurrentGreen, Offset(x(i), speedY(currentValues[i])), Offset(x(i + 1), speedY(currentValues[i + 1])), 4f)
            }
            // 绘制点和数值（上下错开，避免重叠）
            for (i in 0 until count) {
                // Both points share one x, so each hour's tide and current sit on the same
                // vertical.
                val tp = Offset(x(i), tideY(tideValues[i]))
                val sp = Offset(x(i), speedY(currentValues[i]))
                // 点
                drawCircle(TideBlue, 7f, tp)
                drawCircle(Color.White, 3.5f, tp)
                drawCircle(CurrentGreen, 7f, sp)
                drawCircle(Color.White, 3.5f, sp)
                // 数值（潮汐在上，潮流在下）
                canvas.drawText("%.1f".format(tideValues[i]), tp.x, tp.y - 20f,
                    android.graphics.Paint().apply { color = TideBlue.toArgb(); textSize = 30f; textAlign = android.graphics.Paint.Align.CENTER; isFakeBoldText = true; isAntiAlias = true }
                )
                // The current label is also placed above its own point, 20 px up.
                canvas.drawText("%.2f".format(currentValues[i]), sp.x, sp.y - 20f,
                    android.graphics.Paint().apply { color = CurrentGreen.toArgb(); textSize = 30f; textAlign = android.graphics.Paint.Align.CENTER; isFakeBoldText = true; isAntiAlias = true }
                )
                // The hour label is placed under the tide point's x, 26 px below the plot.
                canvas.drawText("${data[i].hour}时", tp.x, h + 26f,
                    android.graphics.Paint().apply { color = TextMuted.toArgb(); textSize = 30f; textAlign = android.graphics.Paint.Align.CENTER; isAntiAlias = true }
                )
            }
        }
        }
    }
}

@Composable
fun MultiDayCombinedChart(data: List<TideHourly>, modifier: Modifier = Modifier) {
    val count = data.size
    if (count < 2) return

    val tideValues = data.map { it.height.toFloat() }
    val currentValues = data.map { it.current.toFloat() }
    val tideMax = tideValues.max() * 1.15f
    val tideMin = tideValues.min() - 0.5f
    val tideRange = (tideMax - tideMin).coerceAtLeast(0.5f)
    val speedMax = currentValues.max() * 1.15f
    val speedMin = 0f
    val speedRange = (speedMax - speedMin).coerceAtLeast(0.5f)

    // This shadows the file-level spacing, so points sit 28 dp apart here.
    val pointWidth = 28.dp
    val chartWidth = pointWidth * count + 56.dp
    // No scroll effect is launched, so the chart always starts at the left edge.
    val scrollState = rememberScrollState()

    Column(modifier = modifier) {
        // 图例：竖排
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            LegendDot(TideBlue, "3日潮汐高度 (m)")
            Spacer(Modifier.height(4.dp))
            LegendDot(CurrentGreen, "3日潮流速度 (m/s)")
        }
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth().horizontalScroll(scrollState)) {
            Canvas(
                modifier = Modifier
                    .width(chartWidth)
                    .height(368.dp)
                    .padding(start = 56.dp, top = 20.dp, end = 60.dp, bottom = 68.dp)
            ) {
                val canvas = drawContext.canvas.nativeCanvas
                val w = size.width
                val h = size.height
                val half = h / 2f
                val pw = w / (count - 1)

                fun x(i: Int) = pw * i
                fun tideY(v: Float) = half - ((v - tideMin) / tideRange * half)
                fun speedY(v: Float) = h - ((v - speedMin) / speedRange * half)

                // 参考线+标签
                for (i in 0..4) {
                    val yh = half * i / 4f
                    val yv = tideMax - (tideRange * i / 4f)
                    drawLine(Color(0x20AAAAAA), Offset(0f, yh), Offset(w, yh), 1f)
                    canvas.drawText(String.format("%.1f", yv), -44f, yh + 10f,
                        android.graphics.Paint().apply { color = TideBlue.toArgb(); textSize = 32f; textAlign = android.graphics.Paint.Align.RIGHT; isAntiAlias = true })
                }
                // Same lower-half scale as the combined chart, with labels to the right of the
                // plot.
                for (i in 0..4) {
                    val yh = half + half * i / 4f
                    val yv = speedMin + speedRange - (speedRange * i / 4f)
                    drawLine(Color(0x20AAAAAA), Offset(0f, yh), Offset(w, yh), 1f)
                    canvas.drawText(String.format("%.1f", yv), w + 44f, yh + 10f,
                        android.graphics.Paint().apply { color = CurrentGreen.toArgb(); textSize = 32f; textAlign = android.graphics.Paint.Align.LEFT; isAntiAlias = true })
                }
                drawLine(Color(0x40AAAAAA), Offset(0f, half), Offset(w, half), 2f)
                drawLine(Color(0x30AAAAAA), Offset(0f, 0f), Offset(0f, h), 1f)

                // 绘制线
                for (i in 0 until count - 1) {
                    // Lines are drawn through every hour, so odd hours still bend the curves even
                    // though they get no dot.
                    drawLine(TideBlue, Offset(x(i), tideY(tideValues[i])), Offset(x(i + 1), tideY(tideValues[i + 1])), 3f)
                }
                for (i in 0 until count - 1) {
                    drawLine(CurrentGreen, Offset(x(i), speedY(currentValues[i])), Offset(x(i + 1), speedY(currentValues[i + 1])), 3f)
                }

                // 只在偶数小时显示点和数值
                for (i in 0 until count) {
                    val hour = data[i].hour.toIntOrNull() ?: 0
                    // An unparseable hour becomes 0, which is even, so that point is still marked.
                    if (hour % 2 != 0) continue
                    val tp = Offset(x(i), tideY(tideValues[i]))
                    val sp = Offset(x(i), speedY(currentValues[i]))
                    drawCircle(TideBlue, 5f, tp)
                    drawCircle(CurrentGreen, 5f, sp)
                    canvas.drawText(String.format("%.1f", tideValues[i]), tp.x, tp.y - 18f,
                        android.graphics.Paint().apply { color = TideBlue.toArgb(); textSize = 26f; textAlign = android.graphics.Paint.Align.CENTER; isFakeBoldText = true; isAntiAlias = true })
                    canvas.drawText(String.format("%.2f", currentValues[i]), sp.x, sp.y - 18f,
                        android.graphics.Paint().apply { color = CurrentGreen.toArgb(); textSize = 26f; textAlign = android.graphics.Paint.Align.CENTER; isFakeBoldText = true; isAntiAlias = true })
                    // Takes the text after the last dash and strips leading zeros, so a last part
                    // of 07 becomes 7. A date with no dash is used whole, and an all-zero part
                    // becomes empty.
                    val dayLabel = data[i].date.substringAfterLast("-").trimStart('0')
                    val prefix = if (dayLabel.isNotEmpty()) dayLabel + "号-" else ""
                    // An empty day leaves just the hour; the label sits 40 px below the plot,
                    // lower than in the single-day chart.
                    canvas.drawText(prefix + data[i].hour + "时", tp.x, h + 40f,
                        android.graphics.Paint().apply { color = TextMuted.toArgb(); textSize = 30f; textAlign = android.graphics.Paint.Align.CENTER; isAntiAlias = true })
                }
            }
        }
    }
}
