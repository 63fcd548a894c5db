/*
 * Shows the fishing advice for the current city: a method switch, suitability, best periods, up to
 * two fish cards, methods and hook tips. AdviceScreen starts from the shared analysis in
 * WeatherCache. A LaunchedEffect keyed on the selected method restores the saved method, fetches
 * again when the method changes and writes the result back to the cache. Fish cards open a guide
 * dialog through guideFish or jump to the map through AppRootNavMapFromAdviceFish, which records
 * the fish with SpotNavigation and then switches to Route.Map.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.AppRootNavMapFromAdviceFish
import com.belnorex.fishing.Route
import com.belnorex.fishing.data.AdviceMethodPrefs
import com.belnorex.fishing.data.FishInfoData
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.MethodInfoData
import com.belnorex.fishing.data.WeatherCache
import com.belnorex.fishing.ui.components.SectionCard
import com.belnorex.fishing.ui.theme.accent
import com.belnorex.fishing.ui.theme.cardWhite
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.primaryDark
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary
import kotlin.coroutines.cancellation.CancellationException

/** 时刻改写为时段说法（清晨、上午…）：时间段按开始时刻，单个时刻按其整点 */
private fun timeToPeriod(text: String): String {
    // Whole ranges are handled first, with group 1 holding the start time. The separator may be -,
    // ~, —, 到 or 至 with optional spaces, so "05:30 - 07:00" is one match. If the single-time pass
    // ran first, it would rewrite each end of a range on its own.
    val ranges = Regex("(\\d{1,2}:\\d{2})\\s*[-~—到至]\\s*\\d{1,2}:\\d{2}").replace(text, GroupValueTimeMapper)
    // Any H:MM or HH:MM left over after the range pass is rewritten on its own.
    return Regex("\\d{1,2}:\\d{2}").replace(ranges, ValueTimeMapper)
}

/** 钓鱼建议详情：适宜度、最佳时段、推荐鱼种、钓法与钩饵建议 */
@Composable
fun AdviceScreen(onBack: () -> Unit, onNavigate: (Route) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on onNavigate, so a new callback from the caller gets a fresh wrapper instead of the
    // stale one.
    val onFindSpots = remember(onNavigate) { AppRootNavMapFromAdviceFish(onNavigate) }
    // An empty value means the saved method has not been read yet; the effect below fills it in.
    // It stays a MutableState object because that object itself is what AdviceMethodSelected and
    // fetchAdvice receive.
    val adviceMethod = remember { mutableStateOf("") }
    val onMethodSelected = remember { AdviceMethodSelected(scope, adviceMethod, context) }
    // Starts from whatever WeatherCache holds; if that is null, the spinner stays until the effect
    // finishes.
    var analysis by remember { mutableStateOf(WeatherCache.analysis) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var guideFish by remember { mutableStateOf<FishInfoData?>(null) }

    // The cached analysis (Home's fetch) is shown as it is; a switch of the method, or an empty
    // cache, fetches again and writes the cache back for Home.
    var loadedMethod by remember { mutableStateOf<String?>(null) }
    // Relaunches whenever the method changes, cancelling the previous run. Trace with a filled
    // cache and LURE saved: the first run sets loadedMethod and adviceMethod to LURE and returns.
    // The relaunch finds analysis set and LURE equal to loadedMethod, so it shows the cache
    // without a request. Picking TAIWAN later fails that test and fetches.
    LaunchedEffect(adviceMethod.value) {
        if (adviceMethod.value.isEmpty()) {
            val saved = AdviceMethodPrefs.load(context)
            loadedMethod = saved
            adviceMethod.value = saved
            return@LaunchedEffect
        }
        if (analysis != null && adviceMethod.value == loadedMethod) return@LaunchedEffect
        // Cleared before the request, so a failed or cancelled fetch leaves no method marked as
        // matching the shown analysis. Switching away and back then fetches again.
        loadedMethod = null
        loading = true
        error = null
        try {
            // A null result is turned into an exception so it takes the same error path as a
            // network failure.
            val an = fetchAdvice(LocationStore.effectiveCity, adviceMethod) ?: throw Exception("钓鱼建议加载超时，请检查网络后重试")
            analysis = an
            WeatherCache.analysis = an
            loadedMethod = adviceMethod.value
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "加载失败，请稍后重试"
        }
        // Not reached after cancellation. Because loadedMethod was cleared, the run that replaced
        // this one also fetches and sets loading itself.
        loading = false
    }

    // The dialog exists only while guideFish is non-null; dismissing it or pressing 关闭 clears it.
    // A blank guide or tips section is left out.
    guideFish?.let { fish ->
        AlertDialog(
            onDismissRequest = { guideFish = null },
            confirmButton = { TextButton(onClick = { guideFish = null }) { Text("关闭", color = primary) } },
            title = { Text("${fish.name} - 钓鱼攻略", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = textPrimary) },
            text = {
                Column {
                    if (fish.guide.isNotBlank()) {
                        Text("推荐钓法", color = primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Text(fish.guide, color = textSecondary, fontSize = 14.sp, lineHeight = 22.sp)
                    }
                    if (fish.tips.isNotBlank()) {
                        Spacer(Modifier.height(16.dp))
                        Text("注意事项", color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Text(fish.tips, color = textSecondary, fontSize = 14.sp, lineHeight = 22.sp)
                    }
                }
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = cardWhite
        )
    }

    ScreenScaffold(title = "钓鱼建议", onBack = onBack) {
        // ==================== 钓法切换 ====================
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The guard stops a tap on the already selected chip from calling onMethodSelected.
            listOf(AdviceMethodPrefs.TAIWAN to "台钓", AdviceMethodPrefs.LURE to "路亚").forEach { (m, label) ->
                FilterChip(
                    selected = adviceMethod.value == m,
                    onClick = { if (adviceMethod.value != m) onMethodSelected(m) },
                    label = { Text(label, fontSize = 13.sp) },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = primary, selectedLabelColor = Color.White)
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        val an = analysis
        // This also covers the first frame with an empty cache, before the effect starts. While a
        // refetch runs, the older analysis is hidden behind the spinner.
        if (loading || (an == null && error == null)) {
            Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = primary)
            }
            return@ScreenScaffold
        }
        // An error hides any older analysis, so a failed refetch after a method switch shows only
        // the message.
        if (error != null || an == null) {
            Text(error ?: "暂无建议", color = textMuted, fontSize = 14.sp, modifier = Modifier.padding(top = 40.dp))
            return@ScreenScaffold
        }

        // ==================== 适宜度 ====================
        SuitabilityBanner(suitabilityDisplay(an), 44.sp)
        Spacer(Modifier.height(16.dp))

        // ==================== 最佳垂钓时段 ====================
        if (an.bestPeriods.morning.isNotBlank() || an.bestPeriods.evening.isNotBlank()) {
            SectionCard("最佳垂钓时段") {
                listOf(an.bestPeriods.morning, an.bestPeriods.evening)
                    .filter { it.isNotBlank() }
                    .forEach { time ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(timeToPeriod(time), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Surface(shape = RoundedCornerShape(6.dp), color = primary.copy(alpha = 0.12f)) {
                                TimeSlotLabelContent(time).Content()
                            }
                        }
                    }
            }
            Spacer(Modifier.height(16.dp))
        }

        // ==================== 推荐鱼种 ====================
        val fishes = listOf("最佳鱼种" to an.todayBestFish, "第二推荐" to an.secondBestFish)
            .filter { it.second.name.isNotBlank() && it.second.name != "N/A" }
        // isFirst counts positions in the filtered list. If the best fish is blank or "N/A" and
        // the second is kept, that card gets the gradient while still labelled 第二推荐.
        fishes.forEachIndexed { i, (rank, fish) ->
            AdviceFishCard(rank, fish, isFirst = i == 0, onGuide = { guideFish = fish }, onFindSpots = { onFindSpots(fish.name) })
            Spacer(Modifier.height(12.dp))
        }

        // ==================== 推荐钓法 ====================
        if (an.methods.isNotEmpty()) {
            SectionCard("推荐钓法") {
                with(AdviceMethodsContent(an)) { Content() }
            }
            Spacer(Modifier.height(16.dp))
        }

        // ==================== 钩饵建议 ====================
        if (an.hookTips.isNotBlank()) {
            SectionCard("钩饵建议") {
                with(HookTipsContent(an)) { Content() }
            }
            Spacer(Modifier.height(16.dp))
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** 鱼种卡片：名称与开口率，下方「攻略」和「推荐钓点」两个按钮；第一张用渐变底 */
@Composable
private fun AdviceFishCard(rank: String, fish: FishInfoData, isFirst: Boolean, onGuide: () -> Unit, onFindSpots: () -> Unit) {
    // The plain card still uses a two-stop Brush of one colour, so a single background call serves
    // both styles.
    val bg = if (isFirst) Brush.horizontalGradient(listOf(primary, primaryDark)) else Brush.horizontalGradient(listOf(cardWhite, cardWhite))
    val textColor = if (isFirst) Color.White else textPrimary
    val subColor = if (isFirst) Color.White.copy(alpha = 0.7f) else textSecondary
    Box(Modifier.fillMaxWidth().background(bg, RoundedCornerShape(20.dp)).padding(16.dp)) {
        Column {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Column {
                    Text(rank, color = subColor, fontSize = 12.sp)
                    Text(fish.name, color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                Column(horizontalAlignment = Alignment.End) {
                    // rate is printed as it is with a % suffix; no rounding happens here.
                    Text("${fish.rate}%", color = textColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("开口率", color = subColor, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons take weight 1f, so they split the row width evenly after the 8 dp
                // gap.
                Surface(
                    modifier = Modifier.weight(1f).clickable { onGuide() },
                    shape = RoundedCornerShape(12.dp),
                    color = if (isFirst) Color.White.copy(alpha = 0.2f) else primary.copy(alpha = 0.1f)
                ) { StrategyLabelContent(isFirst).Content() }
                Surface(
                    modifier = Modifier.weight(1f).clickable { onFindSpots() },
                    shape = RoundedCornerShape(12.dp),
                    color = if (isFirst) Color.White.copy(alpha = 0.2f) else accent.copy(alpha = 0.15f)
                ) { RecommendLabelContent(isFirst).Content() }
            }
        }
    }
}

/** 一种钓法：名称、评分、水深和说明 */
@Composable
internal fun MethodItemContent(method: MethodInfoData) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(method.name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Shows one decimal place with the default locale's separator, so 3.86 displays as 3.9
            // 分.
            Text("%.1f 分".format(method.score), color = primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // The depth and description lines, each with its 4 dp gap, appear only when non-blank.
        if (method.depth.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text("水深：${method.depth}", color = accent, fontSize = 12.sp)
        }
        if (method.description.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(method.description, color = textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
}
