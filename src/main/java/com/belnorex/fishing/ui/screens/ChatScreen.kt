/*
 * Runs a one-to-one chat screen with a single peer. When the peer is set, it shows the local cache
 * first, then fetches the latest messages over the network, stores them and trims the cache, and
 * connects the socket. Most screen state lives in remembered MutableState holders. The holder
 * objects, not their values, are passed to the helpers for scrolling, paging, sending, uploading
 * and incoming messages, so the helpers read and write the same state the screen renders. Messages
 * are kept oldest-first and shown reversed in a reverse-layout list, which puts the newest at the
 * bottom. Blocked senders are filtered out at render time. Dialogs handle blocking, reporting and
 * full-size image viewing.
 */
package com.belnorex.fishing.ui.screens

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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.BlockedUsersStore
import com.belnorex.fishing.data.ChatMessage
import com.belnorex.fishing.data.ChatSocket
import com.belnorex.fishing.data.blockUser
import com.belnorex.fishing.data.fetchChatMessages
import com.belnorex.fishing.data.db.AppDatabase
import com.belnorex.fishing.data.db.ChatMessageEntity
import com.belnorex.fishing.ui.components.UserAvatar
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Nothing loads without a login token. In that case onRequireLogin is called and the screen stays
 * empty.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatScreen(
    peerId: String,
    peerNickname: String,
    onBack: () -> Unit,
    onRequireLogin: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the database instance is looked up once, not on every recomposition.
    val db = remember { AppDatabase.getInstance(ctx) }
    // Read directly at composition time and passed to the row renderer. The id used for "is this
    // mine" comes from myIdState, which is filled in the peer effect below.
    val me = AuthStore.user.value
    // Each state that a helper must read or write is kept as a holder plus a delegated local. The
    // holder goes to the helpers, and the delegate is used in this function. The same pattern is
    // used for messages, sending, the image viewer key, the menu target and the paging state.
    val myIdState = remember { mutableStateOf("") }
    var myId by myIdState
    // Kept in ascending createdAt order; loadMoreChat rebuilds it that way. The list view reverses
    // it for display.
    val messagesState = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    var messages by messagesState
    var input by remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    // 大图查看的图片 key，空串表示未打开
    val imageViewerKeyState = remember { mutableStateOf("") }
    var imageViewerKey by imageViewerKeyState
    var showMoreMenu by remember { mutableStateOf(false) }   // 右上角操作菜单
    val chatMenuTargetState = remember { mutableStateOf<ReportBlockTarget?>(null) }
    var chatMenuTarget by chatMenuTargetState
    var reportTarget by remember { mutableStateOf<ReportBlockTarget?>(null) }
    // Collected as state, so blocking someone recomposes the screen and their messages drop out of
    // visibleMessages.
    val blocked by BlockedUsersStore.ids.collectAsState()

    val listState = rememberLazyListState()
    // Starts at 1 because the first fetch in the peer effect passes no page number. loadMoreChat
    // then asks for chatPage + 1, so the first page it requests is 2.
    val chatPageState = remember { mutableIntStateOf(1) }
    var chatPage by chatPageState
    val hasMoreState = remember { mutableStateOf(true) }
    var hasMore by hasMoreState
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState

    val imeVisible = WindowInsets.isImeVisible
    // With reverseLayout, item 0 is the newest message at the bottom. Opening the keyboard scrolls
    // there, but only if there is something to scroll to.
    LaunchedEffect(imeVisible) {
        if (imeVisible && messages.isNotEmpty()) listState.animateScrollToItem(0)
    }

    // Pages in older history. With reverseLayout the highest indices sit at the top, so the last
    // visible index (the topmost row) coming within five of the end means the user has scrolled up
    // near the oldest message.
    LaunchedEffect(listState) {
        snapshotFlow(LastVisibleItemIndex(listState))
            .collect(LoadMoreOnScroll(listState, messagesState, scope, loadingMoreState, hasMoreState, peerId, db, chatPageState))
    }

    LaunchedEffect(peerId) {
        // Without a token, the effect stops here. No cache is read, no socket is connected and no
        // handler is installed.
        val token = AuthStore.token.value ?: run { onRequireLogin(); return@LaunchedEffect }
        myId = AuthStore.user.value?.id ?: ""
        // Remembered state survives a change of peerId, so paging is reset here before the new
        // peer's messages load.
        chatPage = 1
        hasMore = true
        // 先读本地缓存
        messages = db.chatMessageDao().getByPeer(peerId).map { it.toChatMessage() }
        // 拉网络补齐最新消息
        try {
            // Called without a page number. The result is merged into the cache rather than shown
            // directly, so cached and fetched messages appear as one list.
            val remote = fetchChatMessages(token, peerId)
            db.chatMessageDao().upsertAll(remote.map { it.toEntity(peerId) })
            // 只保留最近 200 条缓存
            cleanupChatCache(db, peerId)
            messages = db.chatMessageDao().getByPeer(peerId).map { it.toChatMessage() }
        } catch (_: Exception) {}
        ChatSocket.connect(token)
        // Sent after connect, so the read notice goes out on the newly opened connection.
        ChatSocket.sendRead(peerId)
        // Replaces any earlier handler. Only messages from this peer are taken, and blocked
        // senders are dropped; each one is shown, cached and scrolled to.
        ChatSocket.onMessage = IncomingChatMessageHandler(peerId, scope, messagesState, db, listState)
    }

    // Keyed on Unit, so its dispose runs only when the screen leaves composition, not when peerId
    // changes.
    DisposableEffect(Unit, effect = ChatSocketDisposeEffect)

    // Used by both the send button and the image upload. Without a token or with blank content it
    // does nothing and leaves sending unchanged.
    val doSend: (String, String) -> Unit = { content, type ->
        val token = AuthStore.token.value
        if (token != null && content.isNotBlank()) {
            // Disables the send button until the request finishes; sendChatAndRefresh resets it on
            // success and on failure.
            sending = true
            scope.launch {
                // Over the socket when it is connected, otherwise over HTTP with the cache
                // refreshed and trimmed to the most recent 200 messages.
                sendChatAndRefresh(peerId, content, type, token, db, ctx, messagesState, myIdState, listState, scope, sendingState)
            }
        }
    }

    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Without a token the chosen image is dropped silently and sending stays false.
        val token = AuthStore.token.value ?: return@rememberLauncherForActivityResult
        // Held through the upload: decode, compress, upload ticket, PUT, then doSend with the key.
        sending = true
        scope.launch { uploadGalleryImage(token, doSend, ctx, uri, sendingState) }
    }

    Column(Modifier.fillMaxSize().background(appBackground)) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().background(primary).padding(start = 8.dp, end = 8.dp, top = 44.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "返回", tint = Color.White) }
            // Falls back to a generic title when no nickname was passed in.
            Text(
                peerNickname.ifEmpty { "私信" }, modifier = Modifier.weight(1f),
                color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
            )
            // 右上角：操作（拉黑 / 举报）
            IconButton(onClick = { showMoreMenu = true }) {
                Icon(Icons.Filled.MoreVert, "更多操作", tint = Color.White)
            }
        }

        // 消息列表（newest at bottom）
        val visibleMessages = messages.filter { it.from !in blocked }
        // asReversed gives a reversed view, not a copy. For example, visible [a(t1), b(t2), c(t3)]
        // becomes rendered [c, b, a], so index 0 (c, the newest) is drawn at the bottom.
        val renderedMessages = visibleMessages.asReversed()
        LazyColumn(
            Modifier.weight(1f), state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
            reverseLayout = true
        ) {
            // Each row: a time divider after a gap of five minutes, then the bubble; a long press on
            // the peer's message opens the report/block menu, a tap on an image the viewer.
            val chatItem = ChatItemContent(renderedMessages, visibleMessages, me, myIdState, imageViewerKeyState, chatMenuTargetState)
            // Only the index is used. ChatItemContent looks the message up itself and receives
            // both list orders.
            itemsIndexed(renderedMessages) { i, _ ->
                chatItem.invoke(this, i)
            }
            // This is the last item, so under reverseLayout it sits at the top, above the oldest
            // loaded message. It shows the paging spinner or the end-of-history note.
            item {
                if (loadingMore) Box(Modifier.fillMaxWidth().padding(12.dp), Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = primary, strokeWidth = 2.dp)
                }
                // Shown only after paging has ended and only if there are messages; an empty chat
                // shows nothing.
                if (!hasMore && messages.isNotEmpty()) Text(
                    "这是最早的消息", Modifier.fillMaxWidth().padding(8.dp),
                    textAlign = TextAlign.Center, fontSize = 12.sp, color = textMuted
                )
            }
        }

        // 输入栏
        Surface(color = Color.White, shadowElevation = 8.dp) {
            Row(
                Modifier.fillMaxWidth().imePadding().navigationBarsPadding().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The picker is limited to images. The result arrives in the pickImage callback
                // above.
                IconButton(onClick = {
                    pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Icon(Icons.Filled.Image, "发图片", tint = primary) }
                OutlinedTextField(
                    value = input, onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("说点什么…", color = textMuted) },
                    shape = RoundedCornerShape(22.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primary, unfocusedBorderColor = borderColor
                    )
                )
                Spacer(Modifier.width(6.dp))
                // The trimmed text is sent and the field is cleared before the request runs, so
                // the text is not put back if sending fails. The button stays disabled while a
                // send or upload is in progress.
                Button(
                    onClick = { val c = input.trim(); if (c.isNotEmpty()) { input = ""; doSend(c, "text") } },
                    enabled = input.isNotBlank() && !sending,
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primary)
                ) { Text("发送") }
            }
        }
    }

    // Copied to a local value so the check and the call read the same key. The viewer gets a
    // one-image list, and closing it resets the key to empty, which hides it.
    val imageKey = imageViewerKey
    if (imageKey.isNotEmpty()) {
        CommunityImageViewer(
            images = listOf(imageKey),
            initialIndex = 0,
            onDismiss = { imageViewerKey = "" }
        )
    }

    // 右上角操作菜单：拉黑 / 举报
    if (showMoreMenu) {
        // The only button is a cancel that closes the dialog. The actual actions are the two text
        // buttons in the body.
        AlertDialog(
            onDismissRequest = { showMoreMenu = false },
            confirmButton = { TextButton(onClick = { showMoreMenu = false }) { Text("取消", color = textMuted) } },
            title = { Text("操作", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // The dialog closes before the request starts. Without a token, the tap only
                    // closes the dialog.
                    TextButton(onClick = {
                        showMoreMenu = false
                        val token = AuthStore.token.value ?: return@TextButton
                        scope.launch {
                            try {
                                // The server call comes first, so the local blocked set is updated
                                // only after it succeeds. The messages list itself is not filtered
                                // on this path; the render-time filter on the blocked set hides
                                // the peer's messages.
                                blockUser(token, peerId)
                                BlockedUsersStore.addLocal(ctx, peerId)
                                Toast.makeText(ctx, "已拉黑，其消息已移除", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                // Shows the server's error text when there is one, otherwise a
                                // generic failure message.
                                Toast.makeText(ctx, e.message ?: "拉黑失败", Toast.LENGTH_LONG).show()
                            }
                        }
                    }) { Text("拉黑此人", color = textPrimary) }
                    // Builds a user-type report target from the peer's id and nickname, with no
                    // snapshot given. Setting it opens ReportDialog below.
                    TextButton(onClick = {
                        showMoreMenu = false
                        // 举报此人：以私聊对象为目标打开举报弹窗
                        reportTarget = ReportBlockTarget(targetType = "user", targetId = peerId, userId = peerId, nickname = peerNickname)
                    }) { Text("举报此人", color = textPrimary) }
                }
            },
            shape = RoundedCornerShape(20.dp), containerColor = Color.White
        )
    }

    // 消息框长按：操作（举报 / 拉黑）
    val menuTarget = chatMenuTarget
    // Set by a long press on one of the peer's messages.
    if (menuTarget != null) {
        ReportBlockMenuDialog(
            title = "操作（${menuTarget.nickname.ifBlank { "该用户" }}）",
            onReport = { reportTarget = menuTarget },
            onBlock = {
                val token = AuthStore.token.value ?: return@ReportBlockMenuDialog
                scope.launch {
                    try {
                        blockUser(token, menuTarget.userId)
                        BlockedUsersStore.addLocal(ctx, menuTarget.userId)
                        // Removes the blocked user's messages from the in-memory list as well, on
                        // top of the render-time filter.
                        messages = messages.filter { it.from != menuTarget.userId }
                        Toast.makeText(ctx, "已拉黑 ${menuTarget.nickname.ifBlank { "该用户" }}，其消息已移除", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(ctx, e.message ?: "拉黑失败", Toast.LENGTH_LONG).show()
                    }
                }
            },
            onDismiss = { chatMenuTarget = null }
        )
    }
    val currentReportTarget = reportTarget
    if (currentReportTarget != null) {
        // Setting reportTarget back to null from the dialog's close callback removes the dialog.
        ReportDialog(currentReportTarget.targetType, currentReportTarget.targetId, currentReportTarget.userId, currentReportTarget.snapshot, onRequireLogin) { reportTarget = null }
    }
}

// ── 消息气泡 ───────────────────────────────────────────────────
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatBubble(message: ChatMessage, isMine: Boolean, myAvatar: String = "", myNickname: String = "", onOpenImage: () -> Unit, onLongPress: () -> Unit = {}) {
    // The layout mirrors on isMine. The peer's avatar and nickname are on the left, and the user's
    // own avatar is on the right with no nickname label.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        if (!isMine) { UserAvatar(message.fromAvatar, message.fromNickname, 36.dp); Spacer(Modifier.width(8.dp)) }
        Column(horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
            if (!isMine) {
                Text(message.fromNickname.ifBlank { "钓友" }, color = textMuted, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp, bottom = 2.dp))
            }
            // For image messages, content holds the image key rather than text. It is drawn at
            // 180dp, and taps go to onOpenImage.
            if (message.msgType == "image") {
                // 长按触发（举报/拉黑），点击图片查看大图
                Box(Modifier.combinedClickable(onClick = {}, onLongClick = onLongPress)) {
                    PostImage(message.content, Modifier.size(180.dp), onOpenImage, false, true)
                }
            } else {
                // 长按触发（举报/拉黑）
                Box(Modifier.combinedClickable(onClick = {}, onLongClick = onLongPress)) {
                    // The corner next to the speaker's side is 4dp instead of 14dp, which gives
                    // the bubble a small tail: bottom-end for own messages, bottom-start for the
                    // peer's.
                    Surface(
                        shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomEnd = if (isMine) 4.dp else 14.dp, bottomStart = if (isMine) 14.dp else 4.dp),
                        color = if (isMine) primary else Color.White,
                        shadowElevation = 1.dp
                    ) { Text(message.content, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = if (isMine) Color.White else textPrimary, fontSize = 14.sp, lineHeight = 20.sp) }
                }
            }
        }
        if (isMine) { Spacer(Modifier.width(8.dp)); UserAvatar(myAvatar, myNickname, 36.dp) }
    }
}

/**
 * Uses the device's default calendar and time zone. Today gives "HH:mm", yesterday in the same
 * year gives the yesterday prefix plus time, and anything else gives "MM-dd HH:mm" with no year.
 * For example, at 10:00 on 5 March, a time of 21:30 on 4 March is shown with the yesterday prefix.
 * A time of 31 December seen on 1 January counts as a different year and is shown as "12-31
 * HH:mm".
 */
fun formatChatTime(ts: Long): String {
    val now = Calendar.getInstance()
    val t = Calendar.getInstance().apply { timeInMillis = ts }
    val fmt = SimpleDateFormat("HH:mm", Locale.CHINA)
    val sameYear = now.get(Calendar.YEAR) == t.get(Calendar.YEAR)
    return when {
        sameYear && now.get(Calendar.DAY_OF_YEAR) == t.get(Calendar.DAY_OF_YEAR) -> fmt.format(Date(ts))
        // The day difference must be exactly 1, so future timestamps and earlier days use the full
        // format.
        sameYear && now.get(Calendar.DAY_OF_YEAR) - t.get(Calendar.DAY_OF_YEAR) == 1 -> "昨天 ${fmt.format(Date(ts))}"
        else -> SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ts))
    }
}

// ── 扩展转换 ──────────────────────────────────────────────────
internal fun ChatMessage.toEntity(peerId: String) = ChatMessageEntity(
    id, peerId, from, fromNickname, content, msgType, createdAt
)

internal suspend fun cleanupChatCache(db: AppDatabase, peerId: String) {
    // Asks the DAO for up to 200 recent ids for this peer and passes them to deleteOld. If none
    // come back, deleteOld is not called.
    val dao = db.chatMessageDao()
    val ids = dao.getRecentIds(peerId, 200)
    if (ids.isNotEmpty()) dao.deleteOld(peerId, ids)
}

/**
 * The entity's serverId becomes the message id. The entity's peer field is not carried into
 * ChatMessage.
 */
internal fun ChatMessageEntity.toChatMessage() = ChatMessage(
    id = serverId, from = from, fromNickname = fromNickname,
    content = content, msgType = msgType, createdAt = createdAt
)

/**
 * Pages in older history when the list nears its oldest end. Nothing starts while a page is
 * loading, after the history has ended, or without a token.
 */
internal fun loadMoreChat(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    messages: MutableState<List<ChatMessage>>,
    peerId: String,
    db: AppDatabase,
    chatPage: MutableIntState,
) {
    if (loadingMore.value || !hasMore.value) return
    val token = AuthStore.token.value ?: return
    // Set before launching, so a scroll event that arrives before the coroutine starts is turned
    // away by the guard above.
    loadingMore.value = true
    scope.launch {
        try {
            // Messages with negative ids are held aside and appended after the database reload.
            // This keeps them in the rebuilt list even though only the cache is re-read.
            val pending = messages.value.filter { it.id < 0 }
            // The page counter advances only after a page with new messages has been stored. A
            // failed or empty request ends paging instead of skipping a page.
            val page = fetchChatMessages(token, peerId, chatPage.intValue + 1)
            if (page.isEmpty()) {
                hasMore.value = false
                return@launch
            }
            // Compares against ids already on screen. For example, with ids 1 to 20 shown and a
            // page of 15 to 20, fresh is empty and paging ends.
            val seen = messages.value.map { it.id }.toSet()
            val fresh = page.filter { it.id !in seen }
            if (fresh.isEmpty()) {
                hasMore.value = false
                return@launch
            }
            db.chatMessageDao().upsertAll(fresh.map { it.toEntity(peerId) })
            chatPage.intValue += 1
            // The new list comes from the whole cache for this peer plus the held-aside messages,
            // sorted by createdAt ascending; the screen reverses it for display.
            messages.value = db.chatMessageDao().getByPeer(peerId)
                .map { it.toChatMessage() }
                .plus(pending)
                .sortedBy { it.createdAt }
        } catch (_: Exception) {
            // Any error ends paging until the peer effect runs again and sets hasMore back to
            // true.
            hasMore.value = false
        } finally {
            // Runs on the early returns inside try as well, so the spinner always clears.
            loadingMore.value = false
        }
    }
}
