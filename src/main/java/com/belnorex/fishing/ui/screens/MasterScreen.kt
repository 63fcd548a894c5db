/*
 * Lets the user pick a target fish and a fishing technique, then hands the choice to
 * MasterGenerateAction to request advice. A LaunchedEffect keyed on listRetry fetches both lists
 * for LocationStore.effectiveCity, and until it settles, including the one automatic retry, the
 * scaffold shows only a spinner. Each choice is either a highlighted row from the fetched list,
 * tracked by index, or free text typed by the user, and non-blank text overrides the index. The
 * loading and generateError states are passed to the action so that the button and the error
 * banner follow the request in progress.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.LocalFishMethods
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.fetchFishMethods
import com.belnorex.fishing.ui.components.AppCard
import com.belnorex.fishing.ui.components.AppTextField
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.cardWhite
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textHint
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary

@Composable
fun MasterScreen(onBack: () -> Unit, onGenerate: () -> Unit) {
    // Stays null until a fetch succeeds; the derived lists below are then empty, so only the
    // manual text fields can be used.
    val fishMethods = remember { mutableStateOf<LocalFishMethods?>(null) }
    val loadingList = remember { mutableStateOf(true) }
    val listError = remember { mutableStateOf(false) }
    // Serves as the key of the LaunchedEffect, so changing it cancels the running fetch and starts
    // a new one.
    val listRetry = remember { mutableIntStateOf(0) }
    // Both indices start at 0, so the first row of each list shows as selected until the user taps
    // another row or types a custom name.
    val fishIndex = remember { mutableIntStateOf(0) }
    val techIndex = remember { mutableIntStateOf(0) }
    val customFish = remember { mutableStateOf("") }
    val customMethod = remember { mutableStateOf("") }
    // While true, the button is disabled and its label is replaced by a spinner.
    val loading = remember { mutableStateOf(false) }
    val generateError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed on listRetry rather than a constant so that the retry write in the catch block
    // relaunches this block.
    LaunchedEffect(listRetry.intValue) {
        try {
            fishMethods.value = fetchFishMethods(LocationStore.effectiveCity)
            listError.value = false
        } catch (e: Exception) {
            // The first failure triggers one automatic retry; the list stays in its loading state meanwhile
            if (listRetry.intValue == 0) { listRetry.intValue = 1; return@LaunchedEffect }
            // Reached only when listRetry is already 1, meaning the retry has also failed.
            listError.value = true
        }
        // Runs after a success or after the final failure, but not after the early return that
        // schedules the retry, so the spinner stays up across the retry.
        loadingList.value = false
    }

    val methods = fishMethods.value
    // Rows with blank names are dropped before indexing, so fishIndex counts positions in this
    // filtered list, not in localFish.
    val fishList = methods?.localFish?.filter { it.name.isNotBlank() } ?: emptyList()
    val techList = methods?.fishingMethods?.filter { it.name.isNotBlank() } ?: emptyList()

    ScreenScaffold(title = "AI钓鱼大师", onBack = onBack) {
        // Returns early, so nothing below, including the generate button, is composed while the
        // list is loading.
        if (loadingList.value) {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = primary)
            }
            return@ScreenScaffold
        }

        // The sections below still render after this banner, with empty lists, so the user can
        // type names by hand.
        if (listError.value) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFFF56C6C).copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("⚠ 服务器数据加载失败，请自行填入目标鱼种和钓法", color = Color(0xFFF56C6C), fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
        }

        // ── 选择鱼种 ──
        SectionTitle("选择目标鱼种")
        Spacer(Modifier.height(8.dp))
        AppCard {
            // With an empty list, both the rows and the trailing spacer are skipped, leaving only
            // the manual entry row.
            if (fishList.isNotEmpty()) {
                // A row counts as selected only while the custom text is blank. For example, with
                // fishIndex 2 and some text typed, no row is highlighted; clearing the text
                // highlights row 2 again. Tapping a row clears the text so that the tapped row
                // wins.
                fishList.forEachIndexed { i, fish ->
                    SelectRow(
                        name = fish.name,
                        desc = fish.description,
                        selected = fishIndex.intValue == i && customFish.value.isBlank(),
                        onClick = { fishIndex.intValue = i; customFish.value = "" },
                    )
                    // Adds a gap only between rows, not after the last one.
                    if (i < fishList.lastIndex) Spacer(Modifier.height(6.dp))
                }
                Spacer(Modifier.height(8.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("未找到?", color = textHint, fontSize = 12.sp)
                Spacer(Modifier.width(6.dp))
                // Any non-blank text typed here removes the highlight from every fish row, because
                // the selected check requires customFish to be blank.
                AppTextField(customFish.value, { customFish.value = it }, "手动输入目标鱼种名称", modifier = Modifier.weight(1f))
            }
        }

        // ── 选择钓法 ──
        Spacer(Modifier.height(20.dp))
        SectionTitle("选择钓法")
        Spacer(Modifier.height(8.dp))
        AppCard {
            if (techList.isNotEmpty()) {
                // Works like the fish list: techIndex applies only while customMethod is blank,
                // and tapping a row clears the typed method.
                techList.forEachIndexed { i, t ->
                    SelectRow(
                        name = t.name,
                        desc = t.description,
                        selected = techIndex.intValue == i && customMethod.value.isBlank(),
                        onClick = { techIndex.intValue = i; customMethod.value = "" },
                    )
                    if (i < techList.lastIndex) Spacer(Modifier.height(6.dp))
                }
                Spacer(Modifier.height(8.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("未找到?", color = textHint, fontSize = 12.sp)
                Spacer(Modifier.width(6.dp))
                AppTextField(customMethod.value, { customMethod.value = it }, "手动输入钓法名称", modifier = Modifier.weight(1f))
            }
        }

        // ── 生成按钮 ──
        Spacer(Modifier.height(24.dp))
        // Shows the message that MasterGenerateAction writes into generateError; a null value
        // hides the banner and its spacer.
        if (generateError.value != null) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFFF56C6C).copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(generateError.value ?: "", color = Color(0xFFF56C6C), fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
        }

        // A blank custom entry falls back to the highlighted row. onGenerate runs only after
        // fetchMasterAdvice has filled MasterResultStore; a failure keeps the user on this screen
        // with its message shown.
        Button(
            onClick = MasterGenerateAction(fishList, techList, context, scope, loading, generateError, customFish, fishIndex, customMethod, techIndex, onGenerate),
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !loading.value,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primary),
        ) {
            // The label follows the same loading flag that disables the button, so the spinner is
            // visible for exactly the period when taps are ignored.
            if (loading.value) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color(0xFF663300), strokeWidth = 2.5.dp)
                Spacer(Modifier.width(8.dp))
                Text("AI正在思考...", fontSize = 15.sp, color = Color(0xFF663300))
            } else {
                Text("生成AI钓鱼攻略", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF663300))
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws a section header: a tinted rounded square holding a check icon, followed by the bold
 * title.
 */
@Composable
private fun SectionTitle(title: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(28.dp).background(primary.copy(alpha = 0.12f), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = primary)
        }
        Spacer(Modifier.width(8.dp))
        Text(title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws one selectable list entry. The selected flag changes only the styling: a primary-tinted
 * background, a 1.5dp primary border instead of a zero-width one, the name colour and a trailing
 * check icon. The whole surface is clickable and calls onClick. The function is internal, so other
 * files in the module can reuse it.
 */
@Composable
internal fun SelectRow(name: String, desc: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(14.dp),
        color = if (selected) primary.copy(alpha = 0.08f) else cardWhite,
        border = BorderStroke(if (selected) 1.5.dp else 0.dp, if (selected) primary else borderColor),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, color = if (selected) primary else textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    if (selected) { Spacer(Modifier.width(6.dp)); Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = primary) }
                }
                // The description and its spacer are omitted when desc is blank, so rows without a
                // description are shorter.
                if (desc.isNotBlank()) { Spacer(Modifier.height(4.dp)); Text(desc, color = textSecondary, fontSize = 13.sp, lineHeight = 18.sp) }
            }
        }
    }
}
