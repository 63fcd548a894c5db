/*
 * Builds the community tab as a tab header over a four-page pager, with each page reading its
 * list, page counter and loading flags from the CommunityUiState it is handed. First pages are
 * fetched by effects keyed on the holder's refresh counter, and later pages are requested from the
 * list pages as they scroll. Dialogs (publish, comments, image viewer, report/block menu, report)
 * are driven by state holders created in CommunityScreen: pages and cards fill a holder, and the
 * screen shows the dialog while it is set. Blocked user ids from BlockedUsersStore hide posts and
 * conversations at render time, without touching the stored lists.
 */
package com.belnorex.fishing.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.AppRootCommunitySpotNo
import com.belnorex.fishing.Route
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.BlockedUsersStore
import com.belnorex.fishing.data.CommunityComment
import com.belnorex.fishing.data.CommunityPost
import com.belnorex.fishing.data.Conversation
import com.belnorex.fishing.data.blockUser
import com.belnorex.fishing.data.fetchCommunityComments
import com.belnorex.fishing.data.fetchCommunityFeed
import com.belnorex.fishing.data.fetchMyPosts
import com.belnorex.fishing.data.findUserByPhone
import com.belnorex.fishing.ui.components.AppCard
import com.belnorex.fishing.ui.components.SpotLinkText
import com.belnorex.fishing.ui.components.UserAvatar
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** 动态和我的帖子每页条数 */
private const val PAGE_SIZE = 20

/**
 * Order must match the pager's when below: index 0 feed, 1 my posts, 2 messages, and any other
 * index the group chat.
 */
private val COMMUNITY_TABS = listOf("动态", "我的帖子", "消息", "群聊")

/**
 * 社区：动态广场、我的帖子、私信会话、区群聊四页。分页和列表状态放在 AppRoot 持有的
 * communityState 里，离开社区再回来不重新加载；refreshKey 变了（如发帖成功）才重新拉第一页。
 */
@Composable
fun CommunityScreen(
    communityState: CommunityUiState,
    onOpenAuth: () -> Unit,
    onOpenPost: (Long) -> Unit,
    onStartChat: (String, String) -> Unit,
    onNavigate: (Route) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Taken from the holder rather than remembered here, so the selected tab lasts as long as the
    // holder does.
    val pagerState = communityState.pagerState
    // Collected as Compose state, so logging in or out recomposes the screen and restarts the
    // my-posts effect, which is keyed on it.
    val token by AuthStore.token.collectAsState()
    // Kept as a State rather than unwrapped, because PostCommentsDialog takes the State itself,
    // while the pages get its current value.
    val blockedIds = BlockedUsersStore.ids.collectAsState()
    val onSpotLinkClick = remember(onNavigate) { AppRootCommunitySpotNo(onNavigate) }
    // One launch block per tab, in the same order as COMMUNITY_TABS; tapping tab i launches
    // element i in the screen scope.
    val scrollToPage = remember(pagerState) {
        listOf(ScrollToFirstPage(pagerState), ScrollToSecondPage(pagerState), ScrollToThirdPage(pagerState), ScrollToFourthPage(pagerState))
    }

    // The viewer is shown while this list is non-empty, and dismissing it sets the list back to
    // empty.
    val viewerImages = remember { mutableStateOf<List<String>>(emptyList()) }
    val viewerIndex = remember { mutableIntStateOf(0) }
    // A non-null post opens its comment dialog; closing the dialog sets this back to null.
    val commentPost = remember { mutableStateOf<CommunityPost?>(null) }
    // Set by a card's more button or by long-pressing a comment; choosing report in the menu
    // copies the target into reportTarget.
    val blockMenuTarget = remember { mutableStateOf<ReportBlockTarget?>(null) }
    val reportTarget = remember { mutableStateOf<ReportBlockTarget?>(null) }
    val showPublish = remember { mutableStateOf(false) }
    // Reading intValue during composition makes the screen recompose when the counter is bumped,
    // which restarts both first-page effects below.
    val refreshKey = communityState.refreshKeyState.intValue

    // 第一页：refreshKey 与已加载的 key 不同才拉
    LaunchedEffect(refreshKey) {
        // Skips when this key has already been loaded: coming back with key 3 and feedLoadedKey 3
        // does nothing, while a publish that bumps the key to 4 refetches.
        if (communityState.feedLoadedKey == refreshKey) return@LaunchedEffect
        communityState.loadingState.value = true
        // The token is read at call time and may be null. This effect is not keyed on the token,
        // so logging in does not refetch the feed.
        val first = fetchCommunityFeed(AuthStore.token.value, 1, PAGE_SIZE)
        communityState.postsState.value = first
        communityState.feedPageState.intValue = 1
        // A full page means more may follow: 20 posts give true and 13 give false. An end that
        // falls exactly on 20 costs one extra request that returns fewer.
        communityState.feedHasMoreState.value = first.size >= PAGE_SIZE
        communityState.loadingState.value = false
        // Set last, after the fetch has returned, so an effect cancelled before this point leaves
        // the key unchanged and the next run fetches again.
        communityState.feedLoadedKey = refreshKey
    }
    LaunchedEffect(refreshKey, token) {
        // With no token the effect ends. Because it is keyed on the token, logging in later runs
        // it again.
        val tk = token ?: return@LaunchedEffect
        // Has its own loaded key, separate from the feed's, so my posts still load after a later
        // login even when the feed already matches the current key.
        if (communityState.myPostsLoadedKey == refreshKey) return@LaunchedEffect
        communityState.myPostsLoadingState.value = true
        val first = fetchMyPosts(tk, 1, PAGE_SIZE)
        communityState.myPostsState.value = first
        communityState.myPostsPageState.intValue = 1
        communityState.myPostsHasMoreState.value = first.size >= PAGE_SIZE
        communityState.myPostsLoadingState.value = false
        communityState.myPostsLoadedKey = refreshKey
    }

    // Header row first, then the pager takes all remaining height.
    Column(modifier = Modifier.fillMaxSize().background(appBackground)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(primary)
                .padding(start = 8.dp, end = 8.dp, top = 44.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The selected tab is drawn white, bold and 17 sp, and the others at 65 % alpha and 15
            // sp. The click launches a coroutine because click callbacks cannot suspend.
            COMMUNITY_TABS.forEachIndexed { i, label ->
                val selected = pagerState.currentPage == i
                Text(
                    label,
                    color = if (selected) Color.White else Color.White.copy(alpha = 0.65f),
                    fontSize = if (selected) 17.sp else 15.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .clickable { scope.launch(block = scrollToPage[i]) }
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                )
            }
            // The weighted spacer pushes the edit button to the right end of the header.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { showPublish.value = true }) {
                Icon(Icons.Filled.Edit, contentDescription = "发布动态", tint = Color.White)
            }
        }

        // weight(1f) gives the pager whatever height the header leaves.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
            when (page) {
                // Receives the blocked-id value read here, so a new block recomposes the pager
                // page and filters the feed.
                0 -> FeedPage(communityState, scope, blockedIds.value, onOpenAuth, onOpenPost, onStartChat, onSpotLinkClick, viewerImages, viewerIndex, commentPost, blockMenuTarget)
                // loggedIn comes from the collected token, so the page switches between the login
                // hint and the list as auth changes.
                1 -> MyPostsPage(communityState, scope, token != null, onOpenAuth, onOpenPost, viewerImages, viewerIndex)
                2 -> MessagesPage(communityState, blockedIds.value, onOpenAuth, onStartChat)
                else -> GroupChatTab(onRequireLogin = onOpenAuth)
            }
        }
    }

    // On success the dialog closes and the refresh counter goes up, for example from 3 to 4, so
    // both first-page effects see a new key and refetch.
    if (showPublish.value) {
        PublishPostDialog(onRequireLogin = onOpenAuth, onDismiss = { showPublish.value = false }) {
            showPublish.value = false
            communityState.refreshKeyState.intValue++
        }
    }

    // onCommented replaces commentsCount only on the post with the same id in the feed list, and
    // leaves the others as they are.
    commentPost.value?.let { post ->
        PostCommentsDialog(
            post = post,
            blockedIds = blockedIds,
            blockMenuTarget = blockMenuTarget,
            onRequireLogin = onOpenAuth,
            onCommented = { count ->
                communityState.postsState.value = communityState.postsState.value.map { if (it.id == post.id) it.copy(commentsCount = count) else it }
            },
            onDismiss = { commentPost.value = null },
        )
    }

    // Opens at the index the card stored in viewerIndex when it filled viewerImages.
    if (viewerImages.value.isNotEmpty()) {
        CommunityImageViewer(images = viewerImages.value, initialIndex = viewerIndex.intValue, onDismiss = { viewerImages.value = emptyList() })
    }

    // 帖子/评论的「举报 / 屏蔽」菜单
    blockMenuTarget.value?.let { tgt ->
        val who = tgt.nickname.ifBlank { "该用户" }
        // The title uses a fallback name when the nickname is blank. Blocking calls the server
        // first and only then adds the id locally; the local add updates the blockedIds state and
        // hides that user's posts and conversations at once.
        ReportBlockMenuDialog(
            title = "操作（$who）",
            onReport = { reportTarget.value = tgt },
            onBlock = {
                val tk = AuthStore.token.value
                if (tk == null) {
                    // With no token there is no server call: a toast, then the login screen.
                    Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                    onOpenAuth()
                } else scope.launch {
                    try {
                        // If this throws, the local add and the success toast are skipped, and the
                        // exception message or a fallback is toasted.
                        blockUser(tk, tgt.userId)
                        BlockedUsersStore.addLocal(context, tgt.userId)
                        Toast.makeText(context, "已屏蔽 $who", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(context, e.message ?: "屏蔽失败", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onDismiss = { blockMenuTarget.value = null },
        )
    }
    // The report dialog closes by clearing reportTarget, and it gets the login callback for its
    // own checks.
    reportTarget.value?.let { rt ->
        ReportDialog(rt.targetType, rt.targetId, rt.userId, rt.snapshot, onOpenAuth) { reportTarget.value = null }
    }
}

/**
 * Feed tab: starts a scroll watcher on the holder's list state, shows the unblocked posts and ends
 * with the loading footer.
 */
@Composable
private fun FeedPage(
    state: CommunityUiState,
    scope: CoroutineScope,
    blockedIds: Set<String>,
    onOpenAuth: () -> Unit,
    onOpenPost: (Long) -> Unit,
    onStartChat: (String, String) -> Unit,
    onSpotLinkClick: (String) -> Unit,
    viewerImages: MutableState<List<String>>,
    viewerIndex: MutableIntState,
    commentPost: MutableState<CommunityPost?>,
    blockMenuTarget: MutableState<ReportBlockTarget?>,
) {
    val listState = state.feedListState
    // Keyed on the list state that lives in the holder, so the watcher starts whenever this page
    // enters composition and stops when it leaves.
    LaunchedEffect(listState) {
        // distinctUntilChanged passes on only changes of the emitted index, not every scroll
        // frame; the collector is given the same states that loadMoreFeed takes.
        snapshotFlow(FeedLastVisibleIndex(listState)).distinctUntilChanged().collect(
            FeedLoadMoreCollector<Int>(listState, scope, state.feedLoadingMoreState, state.feedHasMoreState, state.loadingState, state.postsState, state.feedPageState)
        )
    }
    // Filtering happens only for display: postsState still holds blocked authors' posts, and the
    // has-more check uses unfiltered page sizes.
    val posts = state.postsState.value.filterNot { it.authorId in blockedIds }
    // Empty after filtering shows a spinner while the first page loads and the empty-feed text
    // otherwise; returning here skips the LazyColumn.
    if (posts.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (state.loadingState.value) CircularProgressIndicator(color = primary)
            else Text("暂无动态，来发第一条吧", color = textMuted, fontSize = 14.sp)
        }
        return
    }
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Post ids are the item keys, and LazyColumn rejects duplicate keys, which is why the
        // load-more helpers remove duplicates with distinctBy.
        items(posts, key = { it.id }) { post ->
            PostCard(
                post = post,
                postsState = state.postsState,
                onOpenAuth = onOpenAuth,
                onOpenPost = onOpenPost,
                onStartChat = onStartChat,
                onSpotLinkClick = onSpotLinkClick,
                onOpenImage = SetViewerIndexAction(post, viewerImages, viewerIndex),
                onOpenComments = { commentPost.value = post },
                onMore = SetBlockTargetAction(post, blockMenuTarget),
                scope = scope,
            )
        }
        // The footer follows the posts so its spinner or end text appears below the last card.
        listFooter(state.feedLoadingMoreState.value, state.feedHasMoreState.value)
    }
}

/**
 * Adds a single item keyed "footer": a small spinner while a next page loads, an end-of-list text
 * once hasMore is false, and an empty padded box otherwise.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.listFooter(loadingMore: Boolean, hasMore: Boolean) {
    item(key = "footer") {
        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
            if (loadingMore) CircularProgressIndicator(color = primary, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
            else if (!hasMore) Text("没有更多了", color = textMuted, fontSize = 12.sp)
        }
    }
}

/** 一条动态：作者、正文（钓点编号可点）、九宫格图片、点赞/评论/私聊/更多 */
@Composable
private fun PostCard(
    post: CommunityPost,
    postsState: MutableState<List<CommunityPost>>,
    onOpenAuth: () -> Unit,
    onOpenPost: (Long) -> Unit,
    onStartChat: (String, String) -> Unit,
    onSpotLinkClick: (String) -> Unit,
    onOpenImage: (Int) -> Unit,
    onOpenComments: () -> Unit,
    onMore: () -> Unit,
    scope: CoroutineScope,
) {
    val context = LocalContext.current
    // 点赞结果直接写回列表，滑出再滑回也保持
    val postState = remember(postsState) { PostInList(postsState) }.also { it.post = post }
    // Built again on each recomposition from the current post, so the avatar double tap and the
    // chat button always use the same author data.
    val chatWithAuthor = ChatWithAuthorAction(post, onStartChat, context)
    AppCard(Modifier.clickable(onClick = OpenPostAction(onOpenPost, post))) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Double-tapping the avatar runs the same chat action as the chat button.
            UserAvatar(post.authorAvatar, post.nickname, 36.dp, onDoubleTap = DoubleTapAuthorAction(chatWithAuthor))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // An empty nickname shows a default name.
                Text(post.nickname.ifEmpty { "钓友" }, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Blank parts are dropped before joining, so with a blank ipLocation only the time
                // is shown, with no separator.
                val meta = listOf(formatChatTime(post.createdAt), post.ipLocation).filter { it.isNotBlank() }.joinToString(" · ")
                Text(meta, color = textMuted, fontSize = 11.sp)
            }
            IconButton(onClick = onMore) { Icon(Icons.Filled.MoreVert, contentDescription = "更多", tint = textMuted) }
        }
        Spacer(Modifier.height(8.dp))
        SpotLinkText(post.content, onSpotLinkClick = onSpotLinkClick)
        // A single image is shown at 70 % width and not forced square; two or more are laid out as
        // a square three-column grid.
        if (post.images.size == 1) {
            Spacer(Modifier.height(8.dp))
            PostImage(post.images[0], Modifier.fillMaxWidth(0.7f), onClick = OpenImageAction(onOpenImage))
        } else if (post.images.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // chunked(3) splits 5 images into rows [0,1,2] and [3,4]; the viewer index is r * 3 +
            // c, so row 1, column 1 opens image 4.
            post.images.chunked(3).forEachIndexed { r, row ->
                Row(Modifier.fillMaxWidth()) {
                    row.forEachIndexed { c, key ->
                        PostImage(key, Modifier.weight(1f).padding(2.dp), onClick = { onOpenImage(r * 3 + c) }, square = true)
                    }
                    // Pads a short last row with weighted spacers so each cell keeps a third of
                    // the width; a row of 2 gets 1 spacer.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The action gets postState, so the like result it writes replaces this post inside
            // the list state.
            IconButton(onClick = ToggleLikeAction(context, onOpenAuth, scope, post, postState)) {
                // Icon, description and red tint all follow post.myLiked; the count next to it is
                // post.likesCount as stored.
                Icon(
                    if (post.myLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (post.myLiked) "取消点赞" else "点赞",
                    tint = if (post.myLiked) Color(0xFFE5534B) else textSecondary,
                )
            }
            Text("${post.likesCount}", color = textSecondary, fontSize = 13.sp)
            Spacer(Modifier.width(12.dp))
            IconButton(onClick = onOpenComments) { Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = "评论", tint = textSecondary) }
            Text("${post.commentsCount}", color = textSecondary, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = chatWithAuthor) { Text("私聊", color = primary, fontSize = 13.sp) }
        }
    }
}

/** 列表里的一条帖子当作 MutableState：读的是这一条，写回时替换列表里同 id 的那条 */
private class PostInList(private val postsState: MutableState<List<CommunityPost>>) : MutableState<CommunityPost> {
    /**
     * Assigned by PostCard on every recomposition; reading value before the first assignment
     * throws, because the field is lateinit.
     */
    lateinit var post: CommunityPost
    /**
     * The getter returns the last assigned post. The setter maps the list and swaps in the post
     * with the matching id, which emits a new list and recomposes the card; an id not found leaves
     * the list contents unchanged.
     */
    override var value: CommunityPost
        get() = post
        set(v) { postsState.value = postsState.value.map { if (it.id == v.id) v else it } }
    /**
     * component1 and component2 give the same read and write through value, for destructuring.
     */
    override fun component1(): CommunityPost = value
    override fun component2(): (CommunityPost) -> Unit = { value = it }
}

/** 评论弹窗：评论列表（长按举报/屏蔽）和输入框 */
@Composable
private fun PostCommentsDialog(
    post: CommunityPost,
    blockedIds: State<Set<String>>,
    blockMenuTarget: MutableState<ReportBlockTarget?>,
    onRequireLogin: () -> Unit,
    onCommented: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on post.id, so opening another post's comments starts with an empty list and an empty
    // input.
    val comments = remember(post.id) { mutableStateOf<List<CommunityComment>>(emptyList()) }
    val input = remember(post.id) { mutableStateOf("") }
    // Not keyed on the post, unlike the comments and input.
    val sending = remember { mutableStateOf(false) }
    val menuComment = remember { mutableStateOf<CommunityComment?>(null) }
    // Fetches once per post id when the dialog opens and replaces the whole list.
    LaunchedEffect(post.id) { comments.value = fetchCommunityComments(post.id) }
    // A long-pressed comment is turned into a ReportBlockTarget for the screen-level menu, then
    // cleared so the same comment can be long-pressed again.
    menuComment.value?.let { c ->
        LaunchedEffect(c) {
            // The arguments are type "comment", the id as text, the author id, the nickname and
            // the content as the snapshot.
            blockMenuTarget.value = ReportBlockTarget("comment", c.id.toString(), c.userId, c.nickname, c.content)
            menuComment.value = null
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("评论", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                // The empty-state text sits above the list, which is then empty.
                if (comments.value.isEmpty()) Text("暂无评论，来抢沙发吧~", color = textMuted, fontSize = 13.sp)
                // The list is capped at 320 dp of height, so long threads scroll inside the dialog
                // while the input stays visible.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp), content = CommentListContent(comments, blockedIds, menuComment))
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = input.value,
                    onValueChange = CommentInputHandler(input),
                    placeholder = { CommentPlaceholder() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val tk = AuthStore.token.value
                    if (tk == null) {
                        // With no token the user is sent to log in and sending is never set.
                        // Otherwise sending turns true before the launch, so the button disables
                        // at once, and the count callback reads comments.value.size only when it
                        // is called.
                        Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                        onRequireLogin()
                        return@Button
                    }
                    sending.value = true
                    val submit = SubmitCommentAction(tk, post, { onCommented(comments.value.size) }, context, input, comments, sending)
                    scope.launch { submit.submit() }
                },
                enabled = input.value.isNotBlank() && !sending.value,
                colors = ButtonDefaults.buttonColors(containerColor = primary),
                shape = RoundedCornerShape(10.dp),
            ) { SendButtonLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭", color = textSecondary) } },
        shape = RoundedCornerShape(20.dp), containerColor = Color.White,
    )
}

/** 发布动态：正文（500 字内）和最多 9 张图 */
@Composable
private fun PublishPostDialog(onRequireLogin: () -> Unit, onDismiss: () -> Unit, onPublished: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val content = remember { mutableStateOf("") }
    val imageUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val publishing = remember { mutableStateOf(false) }
    // The picker is limited to 9 items and the result is cut to 9 again. An empty result, as from
    // backing out, keeps the previous selection, and a new pick replaces it.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris ->
        if (uris.isNotEmpty()) imageUris.value = uris.take(9)
    }
    // The same dismiss action serves the outside-tap request and the cancel button.
    val dismiss = publishPostDismissAction(publishing, onDismiss)
    AlertDialog(
        onDismissRequest = dismiss,
        title = { PublishPostTitle() },
        text = {
            Column {
                // Text changes go through publishPostContentAction rather than being assigned
                // directly.
                OutlinedTextField(
                    value = content.value,
                    onValueChange = publishPostContentAction(content),
                    placeholder = { ShareCatchHint() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    shape = RoundedCornerShape(12.dp),
                )
                Spacer(Modifier.height(10.dp))
                // Picking is disabled while a publish is running.
                OutlinedButton(onClick = GalleryPickAction(launcher), enabled = !publishing.value, shape = RoundedCornerShape(10.dp)) {
                    PhotoPickerButtonContent(imageUris)
                }
                // The progress row is shown only while publishing is true.
                if (publishing.value) {
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = primary, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("发布中…", color = textMuted, fontSize = 13.sp)
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = publishPostClickAction(context, scope, content, imageUris, onPublished, onRequireLogin, publishing),
                enabled = !publishing.value,
                colors = ButtonDefaults.buttonColors(containerColor = primary),
                shape = RoundedCornerShape(10.dp),
            ) { PublishButtonLabel() }
        },
        dismissButton = { TextButton(onClick = dismiss) { CancelTextButtonLabel() } },
        shape = RoundedCornerShape(20.dp), containerColor = Color.White,
    )
}

/**
 * My posts tab: the login hint without a token, otherwise the same paging pattern as the feed with
 * its own list state, page counter and flags.
 */
@Composable
private fun MyPostsPage(
    state: CommunityUiState,
    scope: CoroutineScope,
    loggedIn: Boolean,
    onOpenAuth: () -> Unit,
    onOpenPost: (Long) -> Unit,
    viewerImages: MutableState<List<String>>,
    viewerIndex: MutableIntState,
) {
    // Returns before the LaunchedEffect, so the scroll watcher only runs while logged in.
    if (!loggedIn) {
        LoginHint("登录后查看我的帖子", onOpenAuth)
        return
    }
    val listState = state.myPostsListState
    // Same watcher pattern as FeedPage, but the collector receives the my-posts states, with the
    // page counter before the list.
    LaunchedEffect(listState) {
        snapshotFlow(MyPostsLastVisibleIndex(listState)).distinctUntilChanged().collect(
            MyPostsLoadMoreCollector<Int>(listState, scope, state.myPostsLoadingMoreState, state.myPostsHasMoreState, state.myPostsLoadingState, state.myPostsPageState, state.myPostsState)
        )
    }
    // Not filtered by blocked ids, unlike the feed.
    val posts = state.myPostsState.value
    if (posts.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (state.myPostsLoadingState.value) CircularProgressIndicator(color = primary)
            else Text("还没有发过帖子", color = textMuted, fontSize = 14.sp)
        }
        return
    }
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(posts, key = { it.id }) { post ->
            AppCard(Modifier.clickable(onClick = OpenPostAction(onOpenPost, post))) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // 列表里只预览正文，点整行进详情，钓点编号在详情页里点
                        SpotLinkText(post.content, maxLines = 3, overflow = TextOverflow.Ellipsis, onSpotLinkClick = MyPostSpotLinkNoOp)
                        Spacer(Modifier.height(6.dp))
                        // Meta line in the form time · likes · comments, read from the stored
                        // post.
                        Text("${formatChatTime(post.createdAt)} · 赞 ${post.likesCount} · 评论 ${post.commentsCount}", color = textMuted, fontSize = 11.sp)
                    }
                    if (post.images.isNotEmpty()) {
                        Spacer(Modifier.width(10.dp))
                        // The first image becomes a 64 dp square thumbnail; tapping it opens the
                        // viewer through OpenViewerAction.
                        PostImage(post.images[0], Modifier.size(64.dp), onClick = OpenViewerAction(post, viewerImages, viewerIndex), square = true, compact = true)
                    }
                }
            }
        }
        listFooter(state.myPostsLoadingMoreState.value, state.myPostsHasMoreState.value)
    }
}

@Composable
private fun MessagesPage(
    state: CommunityUiState,
    blockedIds: Set<String>,
    onOpenAuth: () -> Unit,
    onStartChat: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token by AuthStore.token.collectAsState()
    val findPhone = remember { mutableStateOf("") }
    val showFindDialog = remember { mutableStateOf(false) }
    val finding = remember { mutableStateOf(false) }
    // Returns after the remembered states and before the LaunchedEffect, so conversations load
    // only with a token.
    if (token == null) {
        LoginHint("登录后查看私信", onOpenAuth)
        return
    }
    // 每次翻到这一页都刷新会话
    LaunchedEffect(token) { loadConversations(state.convLoadingState, state.conversationsState) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("私信", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The button gets the context, the login callback, the phone field and the dialog
            // flag, and is where the find dialog is opened from.
            OutlinedButton(onClick = FindPhoneClick(context, onOpenAuth, findPhone, showFindDialog), shape = RoundedCornerShape(10.dp)) {
                Icon(Icons.Outlined.Email, contentDescription = null, tint = primary, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("发起聊天", color = primary, fontSize = 13.sp)
            }
        }
        // Conversations with blocked peers are hidden only for display.
        val visibleConvs = state.conversationsState.value.filterNot { it.peerId in blockedIds }
        if (visibleConvs.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (state.convLoadingState.value) CircularProgressIndicator(color = primary)
                else Text("暂无会话", color = textMuted, fontSize = 14.sp)
            }
        } else {
            // With at least one visible conversation, the rows come from ConversationListContent
            // with the chat callback.
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 12.dp), content = ConversationListContent(visibleConvs, onStartChat))
        }
    }

    // Outside taps are ignored while a lookup is running.
    if (showFindDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!finding.value) showFindDialog.value = false },
            title = { StartChatTitle() },
            text = {
                OutlinedTextField(
                    value = findPhone.value,
                    onValueChange = PhoneInputLimit(findPhone),
                    label = { PhoneNumberLabel() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val tk = AuthStore.token.value ?: return@Button
                        finding.value = true
                        scope.launch {
                            try {
                                // The trimmed phone number is sent. On success the dialog closes
                                // before the chat opens with the returned id and nickname.
                                val (userId, nickname) = findUserByPhone(tk, findPhone.value.trim())
                                showFindDialog.value = false
                                onStartChat(userId, nickname)
                            } catch (e: Exception) {
                                // A failed lookup toasts the exception message, or a fallback text
                                // when there is none, and keeps the dialog open.
                                Toast.makeText(context, e.message ?: "查找失败", Toast.LENGTH_SHORT).show()
                            } finally {
                                // Resets in every case, so the start button and dismissing come
                                // back after success or failure.
                                finding.value = false
                            }
                        }
                    },
                    enabled = findPhone.value.isNotBlank() && !finding.value,
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                    shape = RoundedCornerShape(10.dp),
                ) { Text("开始聊天", color = Color.White) }
            },
            dismissButton = { TextButton(onClick = { showFindDialog.value = false }) { CancelTextButtonLabel() } },
            shape = RoundedCornerShape(20.dp), containerColor = Color.White,
        )
    }
}

/**
 * Centered hint text with a login button, used by tabs that need a token.
 */
@Composable
private fun LoginHint(text: String, onOpenAuth: () -> Unit) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text(text, color = textMuted, fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onOpenAuth, colors = ButtonDefaults.buttonColors(containerColor = primary), shape = RoundedCornerShape(10.dp)) {
            Text("去登录", color = Color.White)
        }
    }
}

/** 会话列表的一行：头像、昵称、最后一条消息（图片显示为[图片]）、时间和未读数 */
@Composable
internal fun ConversationRow(conv: Conversation, onClick: () -> Unit) {
    AppCard(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(conv.peerAvatar, conv.peerNickname, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(conv.peerNickname.ifEmpty { "钓友" }, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Image messages show a placeholder instead of their content.
                val last = if (conv.lastMsgType == "image") "[图片]" else conv.lastContent
                // Prefixed with "我：" when the last message is from the current user, cut to one
                // line with an ellipsis.
                Text(
                    if (conv.lastFromMe) "我：$last" else last,
                    color = textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // A lastTime of 0 or below hides the time.
                if (conv.lastTime > 0) Text(formatChatTime(conv.lastTime), color = textMuted, fontSize = 11.sp)
                if (conv.unread > 0) {
                    Spacer(Modifier.height(4.dp))
                    Box(Modifier.background(Color(0xFFE5534B), CircleShape).padding(horizontal = 6.dp, vertical = 1.dp)) {
                        // Counts above 99 are capped: 150 shows "99+" and 7 shows "7".
                        Text(if (conv.unread > 99) "99+" else "${conv.unread}", color = Color.White, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/**
 * 动态翻下一页：正在加载、已无更多或第一页还没回来时不动。新页按帖子 id 去重后接在后面
 * （翻页期间有人发帖会让上一页的帖子顺延到这一页），不足一页说明到底了。
 */
internal fun loadMoreFeed(
    scope: CoroutineScope,
    feedLoadingMoreState: MutableState<Boolean>,
    feedHasMoreState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    postsState: MutableState<List<CommunityPost>>,
    feedPageState: MutableIntState,
) {
    // Does nothing while a next page is already loading, after a short page has ended the list, or
    // while the first page is still loading, so two pages never load at the same time.
    if (feedLoadingMoreState.value || !feedHasMoreState.value || loadingState.value) return
    // Set before the launch, so a second call in the same frame returns at the guard.
    feedLoadingMoreState.value = true
    scope.launch {
        try {
            // The next page number is computed inside the coroutine and saved only after the fetch
            // succeeds, so a failed fetch leaves the counter alone.
            val next = feedPageState.intValue + 1
            val more = fetchCommunityFeed(AuthStore.token.value, next, PAGE_SIZE)
            // distinctBy keeps the first occurrence: a post 41 that appears on both page 2 and
            // page 3 stays once, at its earlier position.
            postsState.value = (postsState.value + more).distinctBy(PostIdSelector)
            feedPageState.intValue = next
            // Uses the raw page size from the server, not the size after duplicates are removed.
            feedHasMoreState.value = more.size >= PAGE_SIZE
        } finally {
            // Cleared in finally, so a throwing fetch still lets a later scroll try again.
            feedLoadingMoreState.value = false
        }
    }
}

/** 我的帖子翻下一页，规则同 loadMoreFeed；未登录不动 */
internal fun loadMoreMyPosts(
    scope: CoroutineScope,
    myPostsLoadingMoreState: MutableState<Boolean>,
    myPostsHasMoreState: MutableState<Boolean>,
    myPostsLoadingState: MutableState<Boolean>,
    myPostsPageState: MutableIntState,
    myPostsState: MutableState<List<CommunityPost>>,
) {
    // The token is read once, before the guards; with no token it returns without setting the
    // loading flag.
    val token = AuthStore.token.value ?: return
    if (myPostsLoadingMoreState.value || !myPostsHasMoreState.value || myPostsLoadingState.value) return
    myPostsLoadingMoreState.value = true
    scope.launch {
        try {
            val next = myPostsPageState.intValue + 1
            val more = fetchMyPosts(token, next, PAGE_SIZE)
            // Same rule as the feed: append, then keep the first post for each id.
            myPostsState.value = (myPostsState.value + more).distinctBy(PostIdSelector)
            myPostsPageState.intValue = next
            myPostsHasMoreState.value = more.size >= PAGE_SIZE
        } finally {
            myPostsLoadingMoreState.value = false
        }
    }
}
