/*
 * Shows a full-screen picker that walks a region hierarchy from province to city to district and
 * reports the chosen adcode and label through onPick. Choosing a node updates shared state
 * holders: the level index, the selected province and the selected city. Effects keyed on the two
 * selections fetch the next list, and all three effects share a single loading flag. The file also
 * has one-line accessors for state holders, a helper that scrolls a chat list to its first item,
 * and a block action that removes a user's messages from a chat list.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.BlockedUsersStore
import com.belnorex.fishing.data.GroupMessage
import com.belnorex.fishing.data.RegionNode
import com.belnorex.fishing.data.blockUser
import com.belnorex.fishing.data.fetchGroupCities
import com.belnorex.fishing.data.fetchGroupDistricts
import com.belnorex.fishing.data.fetchGroupProvinces
import com.belnorex.fishing.ui.theme.AppBackground
import com.belnorex.fishing.ui.theme.Primary
import com.belnorex.fishing.ui.theme.TextMuted
import com.belnorex.fishing.ui.theme.TextPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun readString3(state: MutableState<String>): String = state.value

internal fun readMessages(state: MutableState<List<GroupMessage>>): List<GroupMessage> = state.value

private fun readBoolean18(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean12(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInt9(state: MutableIntState): Int = state.intValue

internal fun readBoolean35(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean36(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString38(state: MutableState<String>): String = state.value

internal fun readString29(state: MutableState<String>): String = state.value

private fun readUri32(state: MutableState<Uri?>): Uri? = state.value

// Scrolls to the first item only when the list is already showing it or the one after it.
internal fun scrollToLatestIfNearBottom(listState: LazyListState, scope: CoroutineScope) {
    // With firstVisibleItemIndex 3 nothing happens and the position is left alone. With 0 or 1 it
    // animates to item 0.
    if (listState.firstVisibleItemIndex <= 1) {
        scope.launch { listState.animateScrollToItem(0) }
    }
}

private fun readString6(state: MutableState<String>): String = state.value

private fun readTarget22(state: MutableState<ReportBlockTarget?>): ReportBlockTarget? = state.value

private fun readTarget25(state: MutableState<ReportBlockTarget?>): ReportBlockTarget? = state.value

/**
 * Blocks a user on the server, records the block locally, then drops that user's messages from
 * msgs; it reports the outcome with a toast.
 */
internal fun doBlockUser(
    scope: CoroutineScope,
    context: Context,
    msgs: MutableState<List<GroupMessage>>,
    target: ReportBlockTarget,
) {
    // With no auth token the function returns before launching anything, so no toast appears.
    val token = AuthStore.token.value ?: return
    scope.launch {
        try {
            // The server call comes first. If it throws, the local store and the message list are
            // left unchanged and only the error toast shows.
            blockUser(token, target.userId)
            BlockedUsersStore.addLocal(context, target.userId)
            // Replaces the list with a copy that has no message whose userId equals the blocked
            // id. The user's later messages are not affected here.
            setChatMessages(msgs, readMessages(msgs).filterNot { it.userId == target.userId })
            // A blank nickname falls back to a generic label, so the toast never reads with an
            // empty name.
            val who = target.nickname.ifBlank { "该用户" }
            Toast.makeText(context, "已拉黑 $who，其消息已移除", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // The exception's message is preferred, and the fixed text is used only when it is
            // null.
            Toast.makeText(context, e.message ?: "拉黑失败", Toast.LENGTH_LONG).show()
        }
    }
}

// ── 区域选择 ──────────────────────────────────────────────────────────────────

/**
 * 全屏区域选择器。
 * 层级：省 → 市 → 区
 *
 * @param onPick (adcode, label) 选定后的回调
 */
@Composable
internal fun RegionPicker(onPick: (adcode: String, label: String) -> Unit) {
    // The context is used only to show toasts from the effects and to pass to doAutoLocate.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 加载状态
    val provinces = remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    // The city and district lists are kept when the level moves back through the breadcrumb, so
    // they show again without a new fetch.
    val cities = remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    val districts = remember { mutableStateOf<List<RegionNode>>(emptyList()) }

    // 当前浏览层级：0=省 1=市 2=区
    val level = remember { mutableIntStateOf(0) }
    // Each selection holds an adcode, as the lookup against cities' adcodes in the district effect
    // shows. Null means nothing is selected at that level.
    val selectedProvince = remember { mutableStateOf<String?>(null) }
    val selectedCity = remember { mutableStateOf<String?>(null) }

    // Starts true, so the spinner shows on the first frame, before the province fetch begins.
    val loading = remember { mutableStateOf(true) }
    // Only doAutoLocate receives this flag. While it is true, the locate button is disabled and
    // shows a spinner.
    val locating = remember { mutableStateOf(false) }

    // 加载省份
    LaunchedEffect(Unit) {
        // The Unit key makes this run once each time the picker enters composition. On failure the
        // province list stays empty, and only this level reports the failure with a toast.
        loading.value = true
        try {
            provinces.value = fetchGroupProvinces()
        } catch (_: Exception) {
            Toast.makeText(context, "行政区划加载失败，请检查网络", Toast.LENGTH_LONG).show()
        } finally {
            loading.value = false
        }
    }

    // 选省 → 加载城市
    LaunchedEffect(selectedProvince.value) {
        // A new province adcode cancels any city fetch still running for the previous one. Null
        // exits early and does not touch the loading flag.
        val province = selectedProvince.value ?: return@LaunchedEffect
        loading.value = true
        try {
            cities.value = fetchGroupCities(province)
        } catch (_: Exception) {
            // City failures are silent: the list just becomes empty.
            cities.value = emptyList()
        } finally {
            loading.value = false
        }
    }

    // 选市 → 加载区县；若无区县，直接 onPick
    LaunchedEffect(selectedCity.value) {
        // The same cancel-and-restart happens for each new city adcode.
        val city = selectedCity.value ?: return@LaunchedEffect
        loading.value = true
        try {
            val result = fetchGroupDistricts(city)
            if (result.isEmpty()) {
                // 该市无区县级，直接用市 adcode
                val cityNode = cities.value.find { it.adcode == city }
                // Clearing the key means a later pick of the same city changes the value again and
                // reruns this effect. The rerun with null returns at once.
                selectedCity.value = null
                if (cityNode != null) {
                    // The city's name is the label, as the district and location paths pass
                    // theirs.
                    onPick(cityNode.adcode, cityNode.name)
                } else {
                    // If the city can't be found in the loaded cities, the picker still moves to
                    // the district level, where it shows an empty list.
                    districts.value = emptyList()
                    level.intValue = 2
                }
            } else {
                districts.value = result
                level.intValue = 2
            }
        } catch (_: Exception) {
            // On failure the level is not changed, so the city list stays on screen.
            districts.value = emptyList()
        } finally {
            loading.value = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground)
    ) {
        // 顶栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "群聊 · 选择区域",
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // 定位按钮
            TextButton(
                enabled = !locating.value,
                // 定位当前所在区县并直接选中：按定位的省/市/区名称匹配，不行再按经纬度查区群
                onClick = { doAutoLocate(scope, locating, onPick, context) }
            ) {
                // The spinner replaces the icon during location, so the button keeps roughly the
                // same width in both states.
                if (locating.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = Primary,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(6.dp))
                } else {
                    androidx.compose.material3.Icon(
                        Icons.Filled.MyLocation,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Primary
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    if (locating.value) "定位中…" else "自动定位进入本区",
                    color = Primary,
                    fontSize = 12.sp
                )
            }
        }

        // 面包屑
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the first two Triple values are destructured, so the breadcrumbs always show
            // the fixed level names and never the selection.
            listOf(
                Triple(0, "省份", selectedProvince.value),
                Triple(1, "城市", selectedCity.value),
                Triple(2, "区县", null)
            ).forEachIndexed { idx, (lv, label) ->
                if (idx > 0) {
                    Text(" / ", color = TextMuted, fontSize = 13.sp)
                }
                Text(
                    label,
                    color = if (level.intValue == lv) Primary else TextMuted,
                    fontSize = 13.sp,
                    fontWeight = if (level.intValue == lv) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(enabled = lv < level.intValue) {
                            // Only earlier levels can be clicked, so the user can go back but not
                            // forward. For example, at level 2, tapping the province crumb sets
                            // level 0 and leaves both selections and lists in place.
                            level.intValue = lv
                        }
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        // 列表
        if (loading.value && currentList(level.intValue, provinces.value, cities.value, districts.value).isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = Primary,
                    strokeWidth = 2.dp
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
            ) {
                val list = currentList(level.intValue, provinces.value, cities.value, districts.value)
                // Rows are addressed by index with no keys, so a new list reuses row slots by
                // position.
                items(list.size) { index ->
                    val node = list[index]
                    RegionPickerItem(
                        node = node,
                        // 省 → 市 → 区；选到区县（或无区县的市）即回调 onPick
                        onClick = RegionPickAction(node, onPick, level, selectedProvince, selectedCity, cities, districts)
                    )
                }
                // This row appears when the level has no entries and no load is running, as after
                // a failed city or district fetch.
                if (list.isEmpty() && !loading.value) {
                    item {
                        Text(
                            "加载中…", color = TextMuted, fontSize = 13.sp,
                            modifier = Modifier.padding(vertical = 12.dp, horizontal = 16.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable row with the node's name, its adcode beneath it and a chevron at the end. The
 * outer 1dp padding comes before the clip, leaving a gap between rows. Clipping before the
 * background and click handler rounds both the white fill and the ripple.
 */
@Composable
private fun RegionPickerItem(node: RegionNode, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(node.name, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(node.adcode, color = TextMuted, fontSize = 11.sp)
        }
        Text(
            "›",
            color = TextMuted,
            fontSize = 16.sp
        )
    }
}
