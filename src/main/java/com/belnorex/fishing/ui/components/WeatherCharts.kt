/*
 * Draws daily high and low temperatures from a list of forecast days as two line series, with a
 * centered legend row above a Canvas. The composable computes one vertical scale shared by both
 * series. Inside the Canvas, a local helper maps a day index and a temperature to a pixel point.
 * The grid labels, both polylines, the dot markers, the value labels and the day labels all use
 * that helper. Text is drawn on the native canvas with Android Paint.
 */
package com.belnorex.fishing.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.ForecastDay
import com.belnorex.fishing.ui.theme.Accent
import com.belnorex.fishing.ui.theme.TextMuted
import com.belnorex.fishing.ui.theme.TextSecondary
import com.belnorex.fishing.ui.theme.WarmOrange

/** 气温折线图 */
@Composable
fun ForecastLineChart(data: List<ForecastDay>) {
    // An empty list renders nothing, not even the legend, and it also keeps max() and min() below
    // from throwing.
    if (data.isEmpty()) return

    val highs = data.map { it.high.toFloat() }
    val lows = data.map { it.low.toFloat() }
    val allValues = highs + lows
    val maxT = allValues.max() + 3f
    // min minus 3 is always below min minus 1, so both ends get 3 degrees of headroom. For
    // example, highs of 20 to 25 and lows of 10 to 14 give maxT 28, minT 7 and range 21.
    val minT = (allValues.min() - 3f).coerceAtMost(allValues.min() - 1f)
    val range = (maxT - minT).coerceAtLeast(1f)
    val n = data.size

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            LegendDot(WarmOrange, "最高温")
            Spacer(Modifier.width(16.dp))
            LegendDot(Accent, "最低温")
        }
        Spacer(Modifier.height(8.dp))

        Canvas(modifier = Modifier.fillMaxWidth().height(188.dp).padding(start = 48.dp, top = 16.dp, end = 8.dp, bottom = 12.dp)) {
            // A single day would divide by zero in stepX, so only the legend shows.
            if (n < 2) return@Canvas
            val w = size.width
            val h = size.height
            // The first day sits on the left edge and the last day on the right edge of the padded
            // area.
            val stepX = w / (n - 1)

            fun pointOf(i: Int, temp: Float): Offset {
                val x = stepX * i
                // Canvas y grows downward, so minT maps to h and maxT maps to 0. With minT 7,
                // range 21 and h 300, a temperature of 17.5 lands at y 150.
                val y = h - ((temp - minT) / range * h)
                return Offset(x, y)
            }

            // Grid lines
            for (i in 0..4) {
                // Five lines run from maxT at the top (i = 0) to minT at the bottom (i = 4).
                val y = h * i / 4f
                drawLine(color = Color(0x20AAAAAA), start = Offset(0f, y), end = Offset(w, y), strokeWidth = 1f)
                // Y 轴温度标签
                val tempVal = maxT - range * i / 4f
                // The labels sit at x -38 inside the 48dp start padding and are right-aligned so
                // they end left of the axis. toInt truncates, so 22.75 prints as 22°.
                drawContext.canvas.nativeCanvas.drawText(
                    "${tempVal.toInt()}°", -38f, y + 10f,
                    Paint().apply { color = TextSecondary.toArgb(); textSize = 32f; textAlign = Paint.Align.RIGHT; isAntiAlias = true }
                )
            }
            // Y 轴线
            drawLine(color = Color(0x30AAAAAA), start = Offset(0f, 0f), end = Offset(0f, h), strokeWidth = 1f)

            // 最高温线
            val highPath = Path()
            // The path starts at day 0, and each later day extends it with a straight segment.
            highPath.moveTo(pointOf(0, highs[0]).x, pointOf(0, highs[0]).y)
            for (i in 1 until n) {
                val p = pointOf(i, highs[i])
                highPath.lineTo(p.x, p.y)
            }
            drawPath(highPath, WarmOrange, style = Stroke(width = 4f))

            // 最低温线
            val lowPath = Path()
            lowPath.moveTo(pointOf(0, lows[0]).x, pointOf(0, lows[0]).y)
            for (i in 1 until n) {
                val p = pointOf(i, lows[i])
                lowPath.lineTo(p.x, p.y)
            }
            drawPath(lowPath, Accent, style = Stroke(width = 4f))

            // 数据点 + 标签
            for (i in 0 until n) {
                val hp = pointOf(i, highs[i])
                val lp = pointOf(i, lows[i])
                // The white inner circle is drawn after the colored one, so each point appears as
                // a hollow ring.
                drawCircle(color = WarmOrange, radius = 7f, center = hp)
                drawCircle(color = Color.White, radius = 3.5f, center = hp)
                drawCircle(color = Accent, radius = 7f, center = lp)
                drawCircle(color = Color.White, radius = 3.5f, center = lp)

                // 温度数字
                drawContext.canvas.nativeCanvas.drawText("${highs[i].toInt()}°", hp.x, hp.y - 24f, Paint().apply { color = WarmOrange.toArgb(); textSize = 30f; textAlign = Paint.Align.CENTER; isFakeBoldText = true; isAntiAlias = true })
                drawContext.canvas.nativeCanvas.drawText("${lows[i].toInt()}°", lp.x, lp.y - 24f, Paint().apply { color = Accent.toArgb(); textSize = 30f; textAlign = Paint.Align.CENTER; isFakeBoldText = true; isAntiAlias = true })

                // 日期标签
                drawContext.canvas.nativeCanvas.drawText(
                    data[i].day, hp.x, h + 30f,
                    Paint().apply { color = if (data[i].isToday) TextSecondary.toArgb() else TextMuted.toArgb(); textSize = 30f; textAlign = Paint.Align.CENTER; isAntiAlias = true; isFakeBoldText = data[i].isToday }
                )
            }
        }
    }
}

/**
 * Shows a 10dp dot in a series color next to its label, keying the legend to the line colors.
 */
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(modifier = Modifier.size(10.dp)) { drawCircle(color = color) }
        Spacer(Modifier.width(6.dp))
        Text(label, color = TextSecondary, fontSize = 12.sp)
    }
}
