/*
 * Runs the region group chat screen for a logged-in user. It first restores the last saved region
 * or shows a region picker. It then joins that region's socket room, loads history and merges in
 * live messages, and renders them newest-at-bottom with time separators, image sending, text
 * sending and long-press report or block dialogs. GroupChatSocket callbacks are rebound each time
 * the region changes and cleared when the screen leaves composition. The helpers below it resolve
 * a region adcode from location names or coordinates and format message timestamps.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.BlockedUsersStore
import com.belnorex.fishing.data.GroupChatPrefs
import com.belnorex.fishing.data.GroupChatSocket
import com.belnorex.fishing.data.GroupMessage
import com.belnorex.fishing.data.GroupRegionMatch
import com.belnorex.fishing.data.LocationHelper
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.RegionNode
import com.belnorex.fishing.data.fetchGroupCities
import com.belnorex.fishing.data.fetchGroupDistricts
import com.belnorex.fishing.data.fetchGroupMessages
import com.belnorex.fishing.data.fetchGroupOnline
import com.belnorex.fishing.data.fetchGroupProvinces
import com.belnorex.fishing.data.fetchGroupRegionByLocation
import com.belnorex.fishing.data.getUploadTicket
import com.belnorex.fishing.ui.components.UserAvatar
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 区群聊 Tab：选择或恢复区群后进入对应区群的群聊。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GroupChatTab(onRequireLogin: () -> Unit) {
    // With no token only the login prompt is drawn and the function returns, so none of the state,
    // socket callbacks or effects below are created until a token exists.
    if (AuthStore.token.value == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Filled.Forum, null, modifier = Modifier.size(44.dp), tint = textMuted)
                Spacer(Modifier.height(10.dp))
                Text("登录后参与本地区钓友群聊", color = textMuted, fontSize = 14.sp)
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = onRequireLogin, shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) { Text("去登录") }
            }
        }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no region is chosen, which shows the picker once restoring is false; this value
    // is also the key that restarts the room-joining effect.
    var currentRegion by remember { mutableStateOf<String?>(null) }
    var currentRegionName by remember { mutableStateOf("") }
    var onlineCount by remember { mutableIntStateOf(0) }
    // Starts true so that neither the picker nor the chat is drawn until the saved-region lookup
    // has finished, which keeps the picker from flashing before a restored region takes over.
    var restoring by remember { mutableStateOf(true) }
    // The list is held as a State object, not only as a delegate, so that doBlockUser can write
    // the list directly from the block menu.
    val messagesState = remember { mutableStateOf<List<GroupMessage>>(emptyList()) }
    var messages by messagesState
    var historyLoaded by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // With reverseLayout, item 0 is the newest message at the bottom, so opening the keyboard
    // scrolls to it.
    val imeVisibleChat = WindowInsets.isImeVisible
    LaunchedEffect(imeVisibleChat) {
        if (imeVisibleChat && messages.isNotEmpty()) listState.animateScrollToItem(0)
    }

    // 待发的图片
    var pendingImageUri by remember { mutableStateOf<Uri?>(null) }
    var inputText       by remember { mutableStateOf("") }
    var sendingImage    by remember { mutableStateOf(false) }
    var viewerKey       by remember { mutableStateOf<String?>(null) }
    // 屏蔽即时生效：订阅屏蔽名单，变化时过滤已显示的消息
    val blockedIds      by BlockedUsersStore.ids.collectAsState()
    var blockMenuTarget by remember { mutableStateOf<ReportBlockTarget?>(null) }
    // 二级「举报」弹窗的目标（独立于入口目标，操作菜单关闭后也能保留）
    var reportTarget    by remember { mutableStateOf<ReportBlockTarget?>(null) }

    val myId = AuthStore.user.value?.id

    // A picked image is stored in pendingImageUri, which restarts the image-sending effect; a
    // cancelled pick gives null and that effect returns at once.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> pendingImageUri = uri }

    // 恢复上次选择的区群（有记录时直接进入，不弹区群选择）
    LaunchedEffect(Unit) {
        // A failed load is treated like no saved region; restoring is cleared on both paths.
        val last = try { GroupChatPrefs.loadLastRegion(context) } catch (_: Exception) { null }
        restoring = false
        // A blank saved adcode falls through to the picker. Clearing messages and historyLoaded
        // makes the chat start on its loading spinner.
        if (last != null && last.first.isNotBlank()) {
            currentRegion = last.first
            currentRegionName = last.second
            messages = emptyList()
            historyLoaded = false
        }
    }

    // 进房：订阅该区房间 + 布置回调 + 拉历史。每次换区群(含恢复)都生效
    LaunchedEffect(currentRegion) {
        // The region is captured as r so that every callback set here filters on this room; the
        // effect restarts and rebinds them whenever currentRegion changes.
        val r = currentRegion ?: return@LaunchedEffect
        val t = AuthStore.token.value ?: return@LaunchedEffect
        // The room is joined again on every (re)connect; the direct join at the end of this setup
        // covers a socket that is already connected when the effect runs.
        GroupChatSocket.onConnected = { runCatching { GroupChatSocket.join(r) } }
        GroupChatSocket.onGroupMessage = { m ->
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                if (m.region == r && messages.none { it.id == m.id }) {
                    messages = (messages + m).sortedBy { it.createdAt }
                    scope.launch { listState.animateScrollToItem(0) }
                }
                Unit
            }
        }
        GroupChatSocket.onJoined = { region, count ->
            if (region == r) android.os.Handler(android.os.Looper.getMainLooper()).post { onlineCount = count }
        }
        GroupChatSocket.onError  = { msg -> android.os.Handler(android.os.Looper.getMainLooper()).post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() } }
        GroupChatSocket.connect(t)
        if (GroupChatSocket.isConnected()) GroupChatSocket.join(r)
        // The merge keeps live messages that arrived while history was loading. For example,
        // history ids 1,2,3 and live ids 3,4 give 1,2,3,4: id 3 comes from history and id 4 is
        // appended after it.
        historyLoaded = false
        try {
            val hist = fetchGroupMessages(t, r)
            val liveOnly = messages.filter { m -> m.region == r && hist.none { h -> h.id == m.id } }
            messages = hist + liveOnly
            historyLoaded = true
            // The online count is fetched only after history succeeds. Any failure still sets
            // historyLoaded, so the screen shows the empty state instead of spinning forever.
            onlineCount = fetchGroupOnline(r)
        } catch (_: Exception) {
            historyLoaded = true
        }
    }

    // On leaving composition all four callbacks are nulled, so later socket events no longer touch
    // this screen's state or context.
    DisposableEffect(Unit) {
        onDispose {
            GroupChatSocket.onConnected   = null
            GroupChatSocket.onGroupMessage = null
            GroupChatSocket.onJoined      = null
            GroupChatSocket.onError       = null
        }
    }

    // 发图
    LaunchedEffect(pendingImageUri) {
        val uri = pendingImageUri ?: return@LaunchedEffect
        val t = AuthStore.token.value
        val r = currentRegion
        // With no token or no region the pending image is dropped, so the picker can be used
        // again.
        if (t == null || r == null) { pendingImageUri = null; return@LaunchedEffect }
        sendingImage = true
        try {
            val bmp = withContext(Dispatchers.IO) { decodeRegionBitmap(uri, context) } ?: throw Exception("图片解析失败")
            val jpg = compressImage(bmp)
            val (url, putUrl) = getUploadTicket(t, ext = "jpg")
            withContext(Dispatchers.IO) { uploadToCos(putUrl, jpg) }
            GroupChatSocket.sendMessage(region = r, content = url, msgType = "image")
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: "图片发送失败", Toast.LENGTH_LONG).show()
        } finally { sendingImage = false; pendingImageUri = null }
    }

    // Three states: a spinner while restoring, the picker when no region is set, otherwise the
    // chat.
    if (restoring) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = primary, strokeWidth = 2.dp)
        }
    } else if (currentRegion == null) {
        // 未选择区群 → 显示区群选择
        RegionPicker { adcode, name ->
            currentRegion = adcode
            currentRegionName = name
            messages = emptyList()
            historyLoaded = false
            // The region is saved in the background and a save failure is ignored; the choice
            // still holds for this session.
            scope.launch { try { GroupChatPrefs.saveLastRegion(context, adcode, name) } catch (_: Exception) {} }
        }
    } else {
        Column(Modifier.fillMaxSize()) {
            // 顶栏：当前区群 + 在线 + 切换区群
            Row(
                Modifier.fillMaxWidth().background(Color.White)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "群聊 · $currentRegionName",
                    color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f),
                )
                Text("${onlineCount}人在线", color = textMuted, fontSize = 11.sp)
                Spacer(Modifier.width(8.dp))
                // Setting currentRegion to null shows the picker and restarts the room effect,
                // which returns early. historyLoaded is reset later, when a region is picked.
                TextButton(onClick = { currentRegion = null; currentRegionName = ""; messages = emptyList() }) {
                    Text("切换区群", color = primary, fontSize = 12.sp)
                }
            }

            // 消息列表（最新在底，reverseLayout 让 index 0 在底部）
            if (!historyLoaded && messages.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = primary, strokeWidth = 2.dp)
                }
            } else if (messages.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.Chat, null, modifier = Modifier.size(40.dp), tint = textMuted)
                        Spacer(Modifier.height(8.dp))
                        Text("本区暂无消息，来发第一条吧", color = textMuted, fontSize = 13.sp)
                    }
                }
            } else {
                // Blocked users are filtered at render time from the collected set, so a change to
                // the block list hides their messages without touching the stored list.
                val filtered = messages.filter { !blockedIds.contains(it.userId) }
                // 与上一条间隔超过 5 分钟（或为第一条）时在该条上方显示时间
                val showTimeById = HashMap<Long, Boolean>()
                run {
                    var lastMs = 0L
                    filtered.forEach { m ->
                        showTimeById[m.id] = lastMs == 0L || (m.createdAt - lastMs) > 5 * 60 * 1000L
                        lastMs = m.createdAt
                    }
                }
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    reverseLayout = true,
                ) {
                    // asReversed puts the newest message at index 0, which reverseLayout draws at
                    // the bottom. Keys must be unique in a LazyColumn; the id checks on insert and
                    // merge are what keep them unique.
                    items(filtered.asReversed(), key = { it.id }) { msg ->
                        val showTime = showTimeById[msg.id] == true
                        // If the user id is null, no message counts as mine.
                        val isMine = msg.userId == myId
                        Column {
                        // The time label sits in the same Column above the bubble, so it moves
                        // with its message when the list scrolls.
                        if (showTime) {
                            Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                                Text(
                                    formatGroupTime(msg.createdAt),
                                    fontSize = 11.sp, color = Color(0xFF999999),
                                )
                            }
                        }
                        // 他人消息长按弹「举报/屏蔽」；图片消息点击看大图
                        GroupChatBubble(
                            message = msg,
                            isMine = isMine,
                            onOpenImage = { viewerKey = msg.content },
                            onLongPress = {
                                if (!isMine) blockMenuTarget = ReportBlockTarget(
                                    userId = msg.userId,
                                    nickname = msg.nickname,
                                    targetType = "group_message",
                                    targetId = msg.id.toString(),
                                    snapshot = bubbleSnapshot(msg),
                                )
                            },
                        )
                        }
                    }
                }
            }

            // 输入区
            Surface(color = Color.White, shadowElevation = 8.dp) {
                Row(
                    Modifier.fillMaxWidth().imePadding().navigationBarsPadding().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled while an upload runs, so at most one image is in flight; the icon
                    // becomes a small spinner during that time.
                    IconButton(
                        onClick = {
                            if (!sendingImage) {
                                imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }
                        },
                        enabled = !sendingImage,
                    ) {
                        if (sendingImage) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = primary)
                        else Icon(Icons.Filled.Image, contentDescription = "图片", tint = primary)
                    }
                    OutlinedTextField(
                        value = inputText,
                        onValueChange = { inputText = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("说点什么…", fontSize = 14.sp) },
                        shape  = RoundedCornerShape(22.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor   = primary,
                            unfocusedBorderColor = borderColor,
                        ),
                    )
                    Spacer(Modifier.width(6.dp))
                    // Trimmed text is sent over the socket only when a region is set. It is not
                    // added to messages here; it appears only when the server delivers it back
                    // through onGroupMessage. The input is cleared right after sendMessage
                    // returns.
                    Button(
                        onClick = {
                            val text = inputText.trim()
                            val r = currentRegion
                            if (text.isNotBlank() && r != null) {
                                GroupChatSocket.sendMessage(region = r, content = text, msgType = "text")
                                inputText = ""
                            } else if (text.isNotBlank()) {
                                // This branch is reached only if currentRegion became null while
                                // the chat is still drawn.
                                Toast.makeText(context, "群聊连接中…", Toast.LENGTH_SHORT).show()
                            }
                        },
                        enabled = inputText.isNotBlank(),
                        shape   = RoundedCornerShape(22.dp),
                        colors  = ButtonDefaults.buttonColors(containerColor = primary),
                    ) {
                        Text("发送", fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }

    // 自定义全屏图片预览
    viewerKey?.let { key ->
        CommunityImageViewer(images = listOf(key), initialIndex = 0, onDismiss = { viewerKey = null })
    }

    // 长按菜单：举报 / 屏蔽（自己消息不触发）
    blockMenuTarget?.let { tgt ->
        val who = tgt.nickname.ifBlank { "该用户" }
        ReportBlockMenuDialog(
            title = "操作（$who）",
            onReport = { reportTarget = tgt },
            // 屏蔽该用户（服务端拉黑 + 本地名单），并把其消息从当前列表移除
            onBlock = { doBlockUser(scope, context, messagesState, tgt) },
            onDismiss = { blockMenuTarget = null },
        )
    }

    // 二级举报弹窗
    reportTarget?.let { rt ->
        ReportDialog(
            targetType = rt.targetType,
            targetId   = rt.targetId,
            reportedUserId = rt.userId,
            snapshot   = rt.snapshot,
            onRequireLogin = onRequireLogin,
            onDismiss = { reportTarget = null },
        )
    }
}

/** 举报时随附的消息快照：图片消息只记“[图片]” */
private fun bubbleSnapshot(msg: GroupMessage): String = if (msg.msgType == "image") "[图片]" else msg.content

private fun readProvinces(p: MutableState<List<RegionNode>>): List<RegionNode> = p.value
private fun readCities(s: MutableState<List<RegionNode>>): List<RegionNode> = s.value
private fun readDistricts(t: MutableState<List<RegionNode>>): List<RegionNode> = t.value

private fun selectedIndex(s: MutableIntState): Int = s.intValue

/**
 * The locating flag is the re-entry guard for doAutoLocate; every path that ends an attempt clears
 * it through setLocating.
 */
private fun isLocating(s: MutableState<Boolean>): Boolean = s.value
private fun setLocating(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

// ─── Region picker helpers ────────────────────────────────────────────────────

/** 若已有经纬度，直接走逆地理确定区域；否则启动定位后确定 */
private fun locateByCoordinates(
    scope: CoroutineScope,
    ctx: Context,
    onPick: (adcode: String, name: String) -> Unit,
    locating: MutableState<Boolean>
) {
    // Latitude and longitude both at 0.0 count as having no fix; any other pair goes straight to
    // reverse geocoding on the server.
    val hasCoords = LocationStore.lat != 0.0 && LocationStore.lng != 0.0
    if (hasCoords) {
        scope.launch {
            var match: GroupRegionMatch? = null
            try {
                // Any exception is treated as no match; a match with a blank adcode also counts as
                // failure and shows the manual-select toast.
                match = fetchGroupRegionByLocation(LocationStore.lat, LocationStore.lng)
            } catch (_: Exception) {
                match = null
            }
            // The locating flag is cleared before onPick runs, so a picker that reacts to onPick
            // sees the attempt as finished.
            setLocating(locating, false)
            val m = match
            if (m != null && m.adcode.isNotBlank()) {
                onPick(m.adcode, m.name)
            } else {
                Toast.makeText(ctx, "定位失败，请手动选择区域", Toast.LENGTH_SHORT).show()
            }
        }
    } else {
        // Without coordinates, the helper is initialised, the listener is registered and location
        // is started, in that order. The listener reads LocationStore's coordinates after a
        // successful fix.
        LocationHelper.init(ctx)
        LocationHelper.addListener { success ->
            if (success) {
                scope.launch {
                    var match: GroupRegionMatch? = null
                    try {
                        match = fetchGroupRegionByLocation(LocationStore.lat, LocationStore.lng)
                    } catch (_: Exception) {
                        match = null
                    }
                    setLocating(locating, false)
                    val m = match
                    if (m != null && m.adcode.isNotBlank()) {
                        onPick(m.adcode, m.name)
                    } else {
                        Toast.makeText(ctx, "定位失败，请手动选择区域", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                // On a failed fix the toast shows LocationStore.error if it is set, otherwise a
                // generic message.
                setLocating(locating, false)
                Toast.makeText(
                    ctx,
                    LocationStore.error ?: "定位失败，请手动选择区域",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        LocationHelper.startLocation()
    }
}

/**
 * 自动定位：定位得到的省/市/区 → 按名称匹配 adcode，找不到再回退经纬度逆地理
 */
internal fun doAutoLocate(
    scope: CoroutineScope,
    locating: MutableState<Boolean>,
    onPick: (adcode: String, name: String) -> Unit,
    ctx: Context
) {
    // A second call while an attempt is running returns at once.
    if (isLocating(locating)) return
    setLocating(locating, true)

    val prov = LocationStore.province
    val cityName = LocationStore.city
    val distName = LocationStore.district

    // Matching by name needs a province and a district; the city may be blank. Otherwise the
    // coordinate path runs, and it clears the flag itself.
    if (prov.isBlank() || distName.isBlank()) {
        locateByCoordinates(scope, ctx, onPick, locating)
        return
    }

    scope.launch {
        var match: Pair<String, String>? = null
        try {
            match = resolveRegionByName(prov, cityName, distName)
        } catch (_: Exception) {
            match = null
        }
        val m = match
        // On a name match the flag is cleared here; on a miss the flag stays true and the
        // coordinate fallback clears it when that attempt ends.
        if (m != null) {
            setLocating(locating, false)
            onPick(m.first, m.second)
        } else {
            locateByCoordinates(scope, ctx, onPick, locating)
        }
    }
}


/** 按定位返回的省份/城市/区/县名称，在区域树中匹配对应 adcode */
private suspend fun resolveRegionByName(
    provName: String,
    cityName: String,
    districtName: String
): Pair<String, String>? {
    return try {
        // Walks provinces, then that province's cities, then the city's districts, comparing names
        // after normalizeRegionName on both sides. For example, "广东省" matches a node named "广东".
        val provinces = fetchGroupProvinces()
        // A missing province or city returns null, which makes doAutoLocate fall back to
        // coordinates.
        val prov = provinces.firstOrNull { normalizeRegionName(it.name) == normalizeRegionName(provName) } ?: return null
        val cities = fetchGroupCities(prov.adcode)
        val city = cities.firstOrNull { normalizeRegionName(it.name) == normalizeRegionName(cityName) } ?: return null
        val districts = fetchGroupDistricts(city.adcode)
        // A city with no districts is itself the result, so its own adcode and name are used.
        if (districts.isEmpty()) return Pair(city.adcode, city.name)
        val dist = districts.firstOrNull { normalizeRegionName(it.name) == normalizeRegionName(districtName) } ?: return null
        Pair(dist.adcode, dist.name)
    } catch (_: Exception) {
        // Any network or parsing failure also yields null, the same as no match.
        null
    }
}

/** 去掉首尾空白及“省/市/区/县”后缀，便于名称比较 */
private fun normalizeRegionName(name: String): String = name.trim()
    .removeSuffix("省").removeSuffix("市").removeSuffix("区").removeSuffix("县")

// ─── Group time formatting ────────────────────────────────────────────────────

internal fun formatGroupTime(ts: Long): String {
    // Zero or negative timestamps format as an empty string.
    if (ts <= 0) return ""
    val cal = Calendar.getInstance()
    val now = Calendar.getInstance()
    cal.timeInMillis = ts
    // The HH:mm part is formatted once and reused for the today and yesterday forms; formatting
    // uses the device's default time zone.
    val today = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(ts))
    if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    ) return today
    // Yesterday is found by subtracting one calendar day, so the check also works across a year
    // boundary, such as 31 Dec seen on 1 Jan.
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
        cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
    ) return "昨天 $today"
    // Older messages get month-day and time with no year.
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ts))
}

/**
 * Other users' messages have the avatar on the left and a nickname above the bubble, falling back
 * to a default name when the nickname is blank. My messages put the avatar on the right in
 * primary-colored bubbles.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GroupChatBubble(
    message: GroupMessage,
    isMine: Boolean,
    onOpenImage: () -> Unit,
    onLongPress: () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (!isMine) {
            // 别人：头像在左
            UserAvatar(urlKey = message.avatar, nickname = message.nickname, size = 36.dp)
            Spacer(Modifier.width(8.dp))
        }
        Column(horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
            if (!isMine) {
                Text(
                    message.nickname.ifBlank { "钓友" },
                    color = textMuted, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp, bottom = 2.dp)
                )
            }
            if (message.msgType == "image") {
                // 单张图片
                Box(modifier = Modifier.combinedClickable(
                    onClick = { },
                    onLongClick = onLongPress
                )) {
                    PostImage(url = message.content, modifier = Modifier.width(160.dp), onClick = onOpenImage, compact = true)
                }
            } else {
                // 氣泡：自己的用主题色，别人的白色
                val mineBg = primary
                val otherBg = Color.White
                // The bottom corner on the sender's side is narrowed to 4 dp, giving the bubble a
                // tail toward its avatar.
                val shape = RoundedCornerShape(
                    topStart = 14.dp, topEnd = 14.dp,
                    bottomEnd = if (isMine) 4.dp else 14.dp,
                    bottomStart = if (isMine) 14.dp else 4.dp
                )
                Surface(
                    shape = shape,
                    color = if (isMine) mineBg else otherBg,
                    tonalElevation = 0.dp, shadowElevation = 1.dp,
                    modifier = Modifier.combinedClickable(
                        onClick = { /* 短按不弹窗 */ },
                        onLongClick = onLongPress  // 长按
                    )
                ) {
                    Text(
                        message.content,
                        color = if (isMine) Color.White else textPrimary,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
            }
        }
        if (isMine) {
            Spacer(Modifier.width(8.dp))
            UserAvatar(urlKey = message.avatar, nickname = message.nickname, size = 36.dp)
        }
    }
}

// State setters used by the group chat screen and the region picker.
private fun setChatText(state: MutableState<String>, s: String) { state.value = s }
/**
 * Each helper writes straight to the holder's value, so any composable reading that state
 * recomposes.
 */
private fun setChatText2(state: MutableState<String>, s: String) { state.value = s }
internal fun setChatIndex(state: MutableIntState, i: Int) { state.intValue = i }
internal fun setChatMessages(state: MutableState<List<GroupMessage>>, list: List<GroupMessage>) { state.value = list }
internal fun setChatTarget(state: MutableState<ReportBlockTarget?>, target: ReportBlockTarget?) { state.value = target }
private fun setChatTarget2(state: MutableState<ReportBlockTarget?>, target: ReportBlockTarget?) { state.value = target }
private fun readChatBlockedSet(state: State<Set<String>>): Set<String> = state.value
internal fun setChatText3(state: MutableState<String>, s: String) { state.value = s }
private fun setChatImage(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }
internal fun setChatText4(state: MutableState<String>, s: String) { state.value = s }
private fun setRegionList(state: MutableState<List<RegionNode>>, list: List<RegionNode>) { state.value = list }
internal fun setRegionList2(state: MutableState<List<RegionNode>>, list: List<RegionNode>) { state.value = list }
internal fun setRegionList3(state: MutableState<List<RegionNode>>, list: List<RegionNode>) { state.value = list }
internal fun setRegionIndex(state: MutableIntState, i: Int) { state.intValue = i }
internal fun setRegionText(state: MutableState<String>, s: String) { state.value = s }
internal fun setRegionText2(state: MutableState<String>, s: String) { state.value = s }

/** Level 0 shows provinces, level 1 cities, any other level districts. */
internal fun currentList(level: Int, provinces: List<RegionNode>, cities: List<RegionNode>, districts: List<RegionNode>) = when (level) {
    0 -> provinces; 1 -> cities; else -> districts
}
