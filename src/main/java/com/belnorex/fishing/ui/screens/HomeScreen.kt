/*
 * Builds the home screen: a location header, a weather card, a TAIWAN/LURE method switch, the
 * suitability banner and a grid of feature tiles. Weather and analysis start from WeatherCache,
 * and a LaunchedEffect keyed on the loaded flag, a trigger counter and the selected method fetches
 * them again. The fetch is skipped when there is no error, data is present and the method and
 * place match the last successful fetch. The location listener receives the trigger counter, and
 * relocate starts a new locating round. suitabilityDisplay turns a WeatherAnalysis into the score,
 * level and top fish that SuitabilityBanner shows.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.AppRootActionNavigator
import com.belnorex.fishing.AppRootNavWeatherDetail
import com.belnorex.fishing.Route
import com.belnorex.fishing.data.AdviceMethodPrefs
import com.belnorex.fishing.data.LocationHelper
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.WeatherAnalysis
import com.belnorex.fishing.data.WeatherCache
import com.belnorex.fishing.ui.theme.accent
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.cardWhite
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.primaryDark
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.coroutineScope

/** 适宜度分数对应的等级：75 分及以上适宜，50–74 一般，其余不宜 */
internal fun suitabilityDisplay(analysis: WeatherAnalysis): SuitabilityDisplay {
    // The score drives both the number shown and the level below, so the two always agree.
    val score = analysis.suitability.score
    // currentBestFish is used unless its name is blank. Otherwise todayBestFish is used even if
    // its own name is blank, and HomeScreen checks for that before showing the line.
    val fish = analysis.currentBestFish.takeIf { it.name.isNotBlank() } ?: analysis.todayBestFish
    return SuitabilityDisplay(
        score = score,
        level = when {
            // Conditions are tried in order: 80 stops here as 适宜, 74 falls through to 一般, and 49
            // reaches 不宜.
            score >= 75 -> "适宜"
            score >= 50 -> "一般"
            else -> "不宜"
        },
        summary = analysis.suitability.description,
        topFish = fish.name,
        topRate = fish.rate,
    )
}

/** 适宜度卡片：分数、等级和摘要，[more] 接在摘要之后；[modifier] 在渐变背景之前生效 */
@Composable
internal fun SuitabilityBanner(
    display: SuitabilityDisplay,
    scoreSize: TextUnit,
    modifier: Modifier = Modifier,
    more: @Composable ColumnScope.() -> Unit = {},
) {
    // The caller's modifier comes first, so a clickable passed in covers the whole card, including
    // its 20dp padding.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(primary, primaryDark)), RoundedCornerShape(24.dp))
            .padding(20.dp)
    ) {
        Column {
            Text("钓鱼适宜度", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // scoreSize comes from the caller, and only the score text uses it; HomeScreen
                // passes 40.sp.
                Text("${display.score} 分", color = Color.White, fontSize = scoreSize, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                // The level badge sits on a solid white surface, which sets it apart from the
                // gradient.
                Surface(shape = RoundedCornerShape(6.dp), color = Color.White) { SuitabilityLevelLabel(display) }
            }
            // A blank summary is left out entirely instead of leaving an empty text line.
            if (display.summary.isNotBlank()) {
                Text(display.summary, color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, lineHeight = 19.sp)
            }
            // Extra content runs in this Column's scope after the summary; the default adds
            // nothing.
            more()
        }
    }
}

/** 首页：当前（或手动选择的）位置的天气、今日钓鱼适宜度、台钓/路亚切换和各功能入口 */
@Composable
fun HomeScreen(onNavigate: (Route) -> Unit, onRequireLogin: () -> Unit = HomeScreenNoOp) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered per onNavigate, so both navigators are rebuilt only when a different callback is
    // passed and otherwise keep their identity across recompositions.
    val onAction = remember(onNavigate) { AppRootActionNavigator(onNavigate) }
    val openWeatherDetail = remember(onNavigate) { AppRootNavWeatherDetail(onNavigate) }

    // Starts at TAIWAN. methodLoaded stays false until the stored method is read, so the fetch
    // effect never fetches with this initial value.
    val adviceMethod = remember { mutableStateOf(AdviceMethodPrefs.TAIWAN) }
    var methodLoaded by remember { mutableStateOf(false) }
    // Remembered without keys, so the first scope and context stay bound for the screen's life;
    // the chips call it with the newly chosen method.
    val onMethodSelected = remember { AdviceMethodSelected(scope, adviceMethod, context) }
    // The cache from an earlier visit shows at once while the screen refreshes it.
    val weatherData = remember { mutableStateOf(WeatherCache.data) }
    val analysis = remember { mutableStateOf(WeatherCache.analysis) }
    // These are passed to fetchWeatherAndAdvice and compared with LocationStore's effective place
    // in the skip check; lastFetchCity also backs the header text.
    val lastFetchCity = remember { mutableStateOf("") }
    val lastFetchLat = remember { mutableStateOf(0.0) }
    val lastFetchLng = remember { mutableStateOf(0.0) }
    // Cleared when a fetch starts and set to the method only after success. loading is derived
    // from it, so there is no separate loading flag.
    var fetchedMethod by remember { mutableStateOf("") }
    // A non-null error hides the large spinner and shows the retry card. It also defeats the skip
    // check, so a retry really fetches again.
    var error by remember { mutableStateOf<String?>(null) }
    // Mirrors LocationStore.initialized for the header: while it is false and no place is known,
    // the header shows the store's error or 正在定位….
    val locationReady = remember { mutableStateOf(LocationStore.initialized) }
    // Bumping this counter changes a key of the fetch effect and restarts it; the retry button
    // bumps it, and the location listener is given it.
    val fetchTrigger = remember { mutableIntStateOf(0) }
    val locationListener = remember { LocationReadyListener(locationReady, fetchTrigger) }

    // Reads the stored method once, then flips methodLoaded. Because methodLoaded is a key of the
    // fetch effect, the effect runs again and can now fetch.
    LaunchedEffect(Unit) {
        adviceMethod.value = AdviceMethodPrefs.load(context)
        methodLoaded = true
    }
    // LocationHelper calls its listeners once at the end of each locating round (and at once when
    // a fix is stored), then drops them; relocate adds the listener again.
    DisposableEffect(Unit) {
        LocationHelper.addListener(locationListener)
        // DisposableEffect needs this result; its dispose runs when HomeScreen leaves the
        // composition.
        LocationListenerDisposable(locationListener)
    }
    // Clearing locationReady makes the header fall back to the store's error or 正在定位… when no
    // place is known. Removing the listener before adding it keeps it from being registered twice
    // if the last round has not dropped it.
    val relocate: () -> Unit = {
        // The round only reports (and its timeout only fires) while initialized is false.
        LocationStore.initialized = false
        locationReady.value = false
        LocationHelper.removeListener(locationListener)
        LocationHelper.addListener(locationListener)
        LocationHelper.startLocation()
    }

    // Runs once the method is loaded and the locating round has ended, again after each round,
    // on a method switch and on retry. The same place and method with data on screen is skipped.
    LaunchedEffect(methodLoaded, fetchTrigger.intValue, adviceMethod.value) {
        // LocationStore.initialized is read directly and is not a key, so the end of a round
        // reaches this effect only through the trigger counter.
        if (!methodLoaded || !LocationStore.initialized) return@LaunchedEffect
        val method = adviceMethod.value
        // Example: data is shown, there is no error, fetchedMethod equals LURE, and the round
        // found the same city and coordinates. A trigger then returns here without a request.
        if (error == null && weatherData.value != null && analysis.value != null && fetchedMethod == method &&
            lastFetchCity.value == LocationStore.effectiveCity &&
            lastFetchLat.value == LocationStore.effectiveLat && lastFetchLng.value == LocationStore.effectiveLng
        ) return@LaunchedEffect
        // Clearing error lets the cards show again while this fetch runs; fetchedMethod is set
        // again only on success.
        error = null
        fetchedMethod = ""
        try {
            // coroutineScope returns only after any children started inside it finish, and a
            // child's failure is rethrown here to reach the catches below.
            coroutineScope {
                fetchWeatherAndAdvice(LocationStore.effectiveCity, adviceMethod, weatherData, analysis, lastFetchCity, lastFetchLat, lastFetchLng)
            }
            // Set only after success; a failed fetch leaves it empty and sets error instead.
            fetchedMethod = method
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from a key change, or from leaving the screen, is not
            // shown as a load error.
            throw e
        } catch (e: Exception) {
            // A failure without a message falls back to the generic retry text.
            error = e.message ?: "加载失败，请稍后重试"
        }
    }

    // Read once per composition so every section below sees the same data and analysis.
    val wd = weatherData.value
    val an = analysis.value
    // Example: after a successful TAIWAN fetch, switching to LURE makes fetchedMethod differ from
    // the selection at once. The weather card therefore shows its spinner before the effect even
    // starts.
    val loading = error == null && fetchedMethod != adviceMethod.value

    // verticalScroll comes before padding, so the 16dp inset scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // ==================== 位置 ====================
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.LocationOn, null, Modifier.size(20.dp), tint = primary)
            Spacer(Modifier.width(6.dp))
            // Blank parts are dropped and the rest are joined with a space, so a blank district
            // gives just the city. With no weather data, or with both parts blank, the last
            // fetched city is used.
            val place = wd?.weather?.let { listOf(it.city, it.district).filter { s -> s.isNotBlank() }.joinToString(" ") }
                .orEmpty().ifBlank { lastFetchCity.value }
            // When even that is blank, a finished locating round shows the effective city;
            // otherwise the header shows the store's error or 正在定位….
            Text(
                place.ifBlank { if (locationReady.value) LocationStore.effectiveCity else (LocationStore.error ?: "正在定位…") },
                color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Same relocate as the error card's button.
            IconButton(onClick = relocate) {
                Icon(Icons.Filled.MyLocation, contentDescription = "重新定位", tint = primary)
            }
        }
        Spacer(Modifier.height(12.dp))

        // ==================== 出错 ====================
        error?.let { msg ->
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = cardWhite) {
                Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(msg, color = textSecondary, fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Relocate starts a new locating round. Retry only bumps the trigger, and
                        // because error is set, the skip check cannot block it.
                        Button(onClick = relocate, colors = ButtonDefaults.buttonColors(containerColor = accent), content = HomeScreenSingletons.relocateLabel)
                        Button(onClick = { fetchTrigger.intValue++ }, colors = ButtonDefaults.buttonColors(containerColor = primary), content = HomeScreenSingletons.retryLabel)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // The large spinner appears only when there is nothing to show yet; once data exists, the
        // weather card header shows a small spinner instead.
        if (wd == null && error == null) {
            Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = primary)
            }
        }

        // ==================== 天气 ====================
        if (wd != null) {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = cardWhite, shadowElevation = 1.dp) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("今日天气", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // While loading, a small spinner replaces the update time, so cached data
                        // stays visible during the refresh.
                        if (loading) CircularProgressIndicator(Modifier.size(16.dp), color = primary, strokeWidth = 2.dp)
                        else Text(wd.weather.updatedAt, color = textMuted, fontSize = 11.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Content is called with a WeatherRowContent as its receiver, built fresh from
                    // the current weather on each composition.
                    with(WeatherRowContent(wd.weather)) { Content() }
                    Spacer(Modifier.height(8.dp))
                    Text("日出 ${wd.weather.sunrise}  日落 ${wd.weather.sunset}", color = textMuted, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = openWeatherDetail,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primary),
                        content = HomeScreenSingletons.weatherDetailLabel
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // ==================== 钓法切换 ====================
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("今日钓况", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Tapping the chip that is already selected does nothing; any other chip passes its
            // method to onMethodSelected.
            listOf(AdviceMethodPrefs.TAIWAN to "台钓", AdviceMethodPrefs.LURE to "路亚").forEach { (m, label) ->
                FilterChip(
                    selected = adviceMethod.value == m,
                    onClick = { if (adviceMethod.value != m) onMethodSelected(m) },
                    label = { Text(label, fontSize = 13.sp) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = primary,
                        selectedLabelColor = Color.White
                    )
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // ==================== 适宜度 ====================
        if (an != null) {
            // The suitability section appears only once an analysis exists; a cached analysis from
            // an earlier visit fills it at once.
            val display = suitabilityDisplay(an)
            // Tapping anywhere on the banner opens the same advice action as the first entry tile.
            SuitabilityBanner(display, 40.sp, Modifier.clickable { onAction("advice") }) {
                // topFish may still be blank after the fallback in suitabilityDisplay, and in that
                // case the recommendation line is skipped.
                if (display.topFish.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text("当前推荐：${display.topFish}  开口率 ${display.topRate}%", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(6.dp))
                Text("查看完整建议 ›", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
            }
            Spacer(Modifier.height(16.dp))
        }

        // ==================== 功能入口 ====================
        val entries = listOf(
            Triple(Icons.Filled.Lightbulb, "钓鱼建议", "advice"),
            Triple(Icons.Filled.CameraAlt, "AI水域分析", "camera"),
            Triple(Icons.Filled.Place, "钓点推荐", "recommend"),
            Triple(Icons.Filled.AutoAwesome, "AI钓鱼大师", "master"),
            Triple(Icons.Filled.History, "时光机", "timemachine"),
        )
        // Rows of three: the five entries give one full row and one row of two.
        entries.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { (icon, label, action) ->
                    HomeEntry(icon, label, Modifier.weight(1f)) { onAction(action) }
                }
                // Pads short rows with weighted spacers. A row of two gets 3 - 2 = 1 spacer, so
                // each tile keeps a third of the width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * Entry tile: a white rounded card with the icon above the label, clickable over its whole area;
 * the caller supplies the weight through modifier.
 */
@Composable
private fun HomeEntry(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    Surface(modifier = modifier.clickable { onClick() }, shape = RoundedCornerShape(16.dp), color = cardWhite) {
        Column(Modifier.padding(vertical = 14.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(26.dp), tint = primary)
            Spacer(Modifier.height(6.dp))
            Text(label, color = textPrimary, fontSize = 13.sp)
        }
    }
}

/** 天气行里的一格：图标、名称、数值和副文字 */
@Composable
internal fun WeatherBlock(icon: ImageVector, label: String, value: String, sub: String, modifier: Modifier) {
    // The fill uses appBackground rather than cardWhite, which sets the block apart from a white
    // card around it.
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = appBackground) {
        Column(Modifier.padding(vertical = 10.dp, horizontal = 4.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(18.dp), tint = primary)
            Spacer(Modifier.height(4.dp))
            Text(label, color = textMuted, fontSize = 11.sp)
            Text(value, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The sub text is limited to one line, so longer text is cut off instead of wrapping.
            Text(sub, color = textSecondary, fontSize = 11.sp, maxLines = 1)
        }
    }
}
