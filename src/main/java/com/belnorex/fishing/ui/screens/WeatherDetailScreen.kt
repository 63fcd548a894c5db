/*
 * Shows the weather detail page. It uses WeatherCache's data when the cache already holds it.
 * Otherwise it fetches for LocationStore.effectiveCity once, on first composition, and writes the
 * result to both the cache and local state. Until data arrives it shows a spinner, or the error
 * text if the fetch failed. With data it draws the hourly and forecast charts. It adds four tide
 * charts only when tideHourly is non-empty.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.WeatherCache
import com.belnorex.fishing.ui.components.CurrentSpeedChart
import com.belnorex.fishing.ui.components.ForecastLineChart
import com.belnorex.fishing.ui.components.HourlyTempChart
import com.belnorex.fishing.ui.components.MultiDayCombinedChart
import com.belnorex.fishing.ui.components.SectionCard
import com.belnorex.fishing.ui.components.TideCurrentCombinedChart
import com.belnorex.fishing.ui.components.TideHeightChart
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/** 天气详情：逐时温度、多日预报，有潮汐的城市再加潮汐高度与潮流速度图 */
@Composable
fun WeatherDetailScreen(onBack: () -> Unit) {
    // The cache is read once when the state is created. Later cache writes elsewhere don't reach
    // this state; only the effect below sets it.
    var data by remember { mutableStateOf(WeatherCache.data) }
    // Stays null while loading and after success. Once set, it replaces the spinner with the
    // message.
    var error by remember { mutableStateOf<String?>(null) }

    // Home's fetch fills the cache; opened without it, the screen fetches the weather itself.
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once per entry to the screen, and cached data skips the
        // network entirely.
        if (data != null) return@LaunchedEffect
        try {
            // A null result becomes an exception, so a timeout shows text through the same path as
            // a network failure.
            val wd = fetchWeather(LocationStore.effectiveCity) ?: throw Exception("天气数据加载超时，请检查网络后重试")
            WeatherCache.data = wd
            data = wd
        } catch (e: CancellationException) {
            // Cancellation, such as leaving the screen mid-fetch, is rethrown so the general
            // handler below doesn't show it as a load error.
            throw e
        } catch (e: Exception) {
            error = e.message ?: "加载失败，请稍后重试"
        }
    }

    ScreenScaffold(title = "天气详情", onBack = onBack) {
        // Copied to a local val so the smart cast to non-null holds for every chart below.
        val wd = data
        if (wd == null) {
            Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                val msg = error
                if (msg == null) CircularProgressIndicator(color = primary) else Text(msg, color = textMuted, fontSize = 14.sp)
            }
            return@ScreenScaffold
        }

        SectionCard("逐时温度") { HourlyTempChart(wd.hourly) }
        Spacer(Modifier.height(16.dp))
        SectionCard("天气预报") { ForecastLineChart(wd.forecast) }
        Spacer(Modifier.height(16.dp))

        // tideHourly is filled only for cities whose weather reports hasTide.
        if (wd.tideHourly.isNotEmpty()) {
            // Today's date as yyyy-MM-dd in the device's default time zone, compared as a string
            // with each entry's date.
            val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            // If no entry matches today, the first 24 entries are shown instead rather than
            // leaving the day charts empty.
            val today = wd.tideHourly.filter { it.date == todayStr }.ifEmpty { wd.tideHourly.take(24) }
            SectionCard("今日潮汐与潮流") { TideCurrentCombinedChart(today) }
            Spacer(Modifier.height(16.dp))
            SectionCard("潮汐高度") { TideHeightChart(today) }
            Spacer(Modifier.height(16.dp))
            SectionCard("潮流速度") { CurrentSpeedChart(today) }
            Spacer(Modifier.height(16.dp))
            // The multi-day chart takes the full unfiltered list, not the day selected above.
            SectionCard("多日潮汐与潮流") { MultiDayCombinedChart(wd.tideHourly) }
            Spacer(Modifier.height(16.dp))
        }
        Spacer(Modifier.height(24.dp))
    }
}
