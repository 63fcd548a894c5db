package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.BlockedUsersStore
import com.belnorex.fishing.data.GroupChatPrefs
import com.belnorex.fishing.data.GroupChatSocket
import com.belnorex.fishing.data.GroupMessage
import com.belnorex.fishing.data.fetchGroupMessages
import com.belnorex.fishing.data.fetchGroupOnline
import com.belnorex.fishing.data.getUploadTicket
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 区群聊 Tab：选择或恢复区群后进入对应区群的群聊。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GroupChatTab(onRequireLogin: () -> Unit) {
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
    var currentRegion by remember { mutableStateOf<String?>(null) }
    var currentRegionName by remember { mutableStateOf("") }
    var onlineCount by remember { mutableIntStateOf(0) }
    var restoring by remember { mutableStateOf(true) }
    var messages by remember { mutableStateOf<List<GroupMessage>>(emptyList()) }
    var historyLoaded by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val imeVisibleChat = WindowInsets.isImeVisible
    LaunchedEffect(imeVisibleChat) {
        // With reverseLayout, index 0 is drawn at the bottom edge, so opening the keyboard keeps
        // that end in view.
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

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> pendingImageUri = uri }

    // 恢复上次选择的区群（有记录时直接进入，不弹区群选择）
    LaunchedEffect(Unit) {
        // A failed read is treated the same as having no saved region. `restoring` is cleared
        // either way, so the screen always leaves the spinner.
        val last = try { GroupChatPrefs.loadLastRegion(context) } catch (_: Exception) { null }
        restoring = false
        // A blank region code counts as no record, and the region picker is shown instead.
        if (last != null && last.first.isNotBlank()) {
            currentRegion = last.first
            currentRegionName = last.second
            messages = emptyList()
            historyLoaded = false
        }
    }

    // 进房：订阅该区房间 + 布置回调 + 拉历史。每次换区群(含恢复)都生效
    LaunchedEffect(currentRegion) {
        val r = currentRegion ?: return@LaunchedEffect
        val t = AuthStore.token.value ?: return@LaunchedEffect
        // Runs on every connect, including reconnects, so the room is joined again each time. A
        // failed join is swallowed by runCatching.
        GroupChatSocket.onConnected = { runCatching { GroupChatSocket.join(r) } }
        GroupChatSocket.onGroupMessage = { m ->
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // The callback captures the region it was set up for. Messages for any other
                // region are dropped. So are ids already in the list, because a duplicate id would
                // break the unique `key` used by the LazyColumn.
                if (m.region == r && messages.none { it.id == m.id }) {
                    messages = (messages + m).sortedByDescending { it.createdAt }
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
        // Covers the case where the socket is already open and onConnected will not fire again.
        // Otherwise the join waits for onConnected.
        if (GroupChatSocket.isConnected()) GroupChatSocket.join(r)
        historyLoaded = false
        try {
            val hist = fetchGroupMessages(t, r)
            // Keeps live messages that arrived for this region while history was loading and are
            // not in the history, so nothing received during the fetch is lost.
            val liveOnly = messages.filter { m -> m.region == r && hist.none { h -> h.id == m.id } }
            messages = hist + liveOnly
            historyLoaded = true
            // Runs after history is stored, so if the online count fails, the messages are still
            // kept.
            onlineCount = fetchGroupOnline(r)
        } catch (_: Exception) {
            // A failed load still counts as loaded, so the view moves from the spinner to the
            // empty state instead of spinning forever.
            historyLoaded = true
        }
    }

    // Clears the callbacks when the tab leaves composition, so the socket no longer writes into
    // this screen's state. The socket itself is not disconnected here.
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
        // Without a token or a region there is nowhere to send. The pick is discarded so the
        // effect does not hold a stale URI.
        if (t == null || r == null) { pendingImageUri = null; return@LaunchedEffect }
        sendingImage = true
        try {
            // Decoding runs on the IO dispatcher. A null bitmap becomes an exception, so it
            // reaches the same Toast as upload failures.
            val bmp = withContext(Dispatchers.IO) { decodeRegionBitmap(uri, context) } ?: throw Exception("图片解析失败")
            val jpg = compressImage(bmp)
            // `url` is what goes into the message, and `putUrl` is only the upload target. The
            // message is sent only after the upload returned without throwing.
            val (url, putUrl) = getUploadTicket(t, ext = "jpg")
            withContext(Dispatchers.IO) { uploadToCos(putUrl, jpg) }
            GroupChatSocket.sendMessage(region = r, content = url, type = "image")
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: "图片发送失败", Toast.LENGTH_LONG).show()
        } finally { sendingImage = false; pendingImageUri = null }
    }

    // The spinner stays up until the saved region is known, so the picker does not flash before a
    // restored chat.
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
            // Saving is best effort. A failure only means the choice is not restored next time;
            // the current session is unaffected.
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
                // Setting the region to null shows the picker. The room effect restarts and
                // returns at once. The callbacks stay installed but still filter by the old
                // region.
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
                // The blocklist is applied at render time, so blocking or unblocking takes effect
                // without reloading.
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
                    // Items are keyed by message id, so the ids in `filtered` must be unique. The
                    // dedup steps above keep them that way.
                    items(filtered.asReversed(), key = { it.id }) { msg ->
                        val showTime = showTimeById[msg.id] == true
                        val imgIsMine = msg.userId == myId
                        Column {
                        if (showTime) {
                            Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                                Text(
                                    com.belnorex.fishing.data.formatMessageTime(msg.createdAt),
                                    fontSize = 11.sp, color = Color(0xFF999999),
                                )
                            }
                        }
                        Column(Modifier
                            .padding(vertical = 4.dp)
                            .pointerInput(imgIsMine) {
                                detectTapGestures(
                                    onLongPress = if (!imgIsMine) {
                                        { _: Offset ->
                                            blockMenuTarget = ReportBlockTarget(
                                                userId = msg.userId,
                                                nickname = msg.user?.nickname.orEmpty(),
                                                targetType = "group_message",
                                                targetId = msg.id.toString(),
                                                snapshot = bubbleSnapshot(msg),
                                            )
                                        }
                                    } else null
                                )
                            }
                        ) {
                            Text(msg.user?.nickname ?: "钓友", fontSize = 11.sp, color = textMuted)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (msg.type == "image") {
                                    AsyncImage(
                                        model = msg.content.toAbsoluteImageUrl(), contentDescription = null,
                                        modifier = Modifier.size(180.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFF0F0F0))
                                            .pointerInput(imgIsMine) {
                                                detectTapGestures(
                                                    onTap = { viewerKey = msg.content.toAbsoluteImageUrl() },
                                                    onLongPress = if (!imgIsMine) {
                                                        { _: Offset -> blockMenuTarget = ReportBlockTarget(msg.userId, msg.user?.nickname.orEmpty(), "group_message", msg.id.toString(), bubbleSnapshot(msg)) }
                                                    } else null,
                                                )
                                            },
                                        contentScale = ContentScale.Fit,
                                    )
                                } else {
                                    Text(msg.content, fontSize = 13.sp, color = textPrimary)
                                }
                            }
                        }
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
                    IconButton(
                        onClick = {
                            if (!sendingImage) {
                                // The picker is limited to images. Taps during an upload are
                                // ignored, and the button is also disabled then.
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
                    Button(
                        onClick = {
                            val text = inputText.trim()
                            val r = currentRegion
                            if (text.isNotBlank() && r != null) {
                                GroupChatSocket.sendMessage(region = r, content = text, type = "text")
                                inputText = ""
                            } else if (text.isNotBlank()) {
                                // Text is kept when there is no region, so the user can retry.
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

    // 屏蔽该用户，并把其消息从当前列表移除
    fun doBlockUser(target: ReportBlockTarget) {
        // The block is persisted first. Messages are removed only if that succeeds; on failure the
        // list is left unchanged and a Toast is shown.
        scope.launch {
            try {
                BlockedUsersStore.block(context, target.userId)
                // This removal is on top of the render-time filter on `blockedIds`, so the
                // messages also leave `messages` itself.
                messages = messages.filter { it.userId != target.userId }
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "屏蔽失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 长按菜单：举报 / 屏蔽（自己消息不触发）
    blockMenuTarget?.let { tgt ->
        val who = tgt.nickname.ifBlank { "该用户" }
        // Choosing report copies the target into `reportTarget`. The report dialog therefore
        // survives this menu being dismissed.
        ReportBlockMenuDialog(
            title = "操作（$who）",
            onReport = { reportTarget = tgt },
            onBlock = { doBlockUser(tgt) },
            onDismiss = { blockMenuTarget = null },
        )
    }

    // 二级举报弹窗
    reportTarget?.let { rt ->
        ReportDialog(
            targetType = rt.targetType,
            targetId   = rt.targetId,
            targetUser = rt.userId,
            preview    = rt.snapshot,
            onRequireLogin = onRequireLogin,
            onDismiss = { reportTarget = null },
        )
    }
}

/**
 * 单条消息气泡：自己的消息靠右、他人的靠左；图片消息点击可预览。
 * 长按他人消息弹「举报/屏蔽」。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Bubble(
    msg: ChatMessage, isMine: Boolean,
    onViewImage: (String) -> Unit,
    onLongAction: ((ChatMessage) -> Unit)? = null,
) {
    val incomingBg = Color(0xFFF0F0F0)
    val bubbleColor = if (isMine) primary else incomingBg
    val textColor   = if (isMine) Color.White else textPrimary
    // The 6dp corner sits on the sender's side: bottom-end for own messages, bottom-start for
    // others.
    val shape: Shape = RoundedCornerShape(
        topStart = 18.dp, topEnd = 18.dp,
        bottomStart = if (isMine) 18.dp else 6.dp,
        bottomEnd   = if (isMine) 6.dp else 18.dp,
    )
    // onClick is a no-op; it is present because combinedClickable requires it. Long press is
    // offered only on other people's messages when a handler is given.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .combinedClickable(
                onClick = {},
                onLongClick = if (!isMine && onLongAction != null) { { onLongAction(msg) } } else null,
            ),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
    ) {
        if (msg.type == "image") {
            AsyncImage(
                model             = msg.content.toAbsoluteImageUrl(),
                contentDescription = null,
                modifier          = Modifier.size(180.dp).clip(RoundedCornerShape(12.dp))
                                       .background(incomingBg).clickable { onViewImage(msg.content.toAbsoluteImageUrl()) },
                contentScale      = ContentScale.Fit,
            )
        } else {
            Text(
                msg.content,
                modifier = Modifier.clip(shape).background(bubbleColor)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color    = textColor,
                fontSize = 14.sp,
            )
        }
    }
}

/** 按用户过滤消息列表 */
private fun List<ChatMessage>.applyBlocked(blocked: List<Long>): List<ChatMessage> =
    filter { !blocked.contains(it.userId) }
