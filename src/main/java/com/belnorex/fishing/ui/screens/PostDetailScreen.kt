/*
 * Shows one community post with its comments and a comment input bar, loading both from the server
 * when the screen opens and again each time retry is pressed. PostDetailScreen keeps all its state
 * in remembered holders. The post and comment holders are passed whole to the like and send
 * actions so those actions can write new values back, and every redraw reads the same holders. The
 * header, the comment-count title and each comment row are drawn from that state by the
 * composables below. Tapping an image fills the viewer list, which places a full-screen viewer
 * over the page until it is dismissed.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.CommunityComment
import com.belnorex.fishing.data.CommunityPost
import com.belnorex.fishing.data.fetchCommunityComments
import com.belnorex.fishing.data.fetchPostDetail
import com.belnorex.fishing.ui.components.SpotLinkText
import com.belnorex.fishing.ui.components.UserAvatar
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary

/**
 * Detail page for postId. onRequireLogin and onSpotLinkClick default to no-ops, so callers that
 * don't need them can leave them out.
 */
@Composable
fun PostDetailScreen(
    postId: Long,
    onBack: () -> Unit,
    onRequireLogin: () -> Unit = {},
    onSpotLinkClick: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The holder is kept as an object, and not only as a delegate, so ToggleLikeAction and
    // PostDetailSendAction can be given the holder and replace the post or the comment list. The
    // `by` delegate on the next line reads and writes that same holder.
    val postState = remember { mutableStateOf<CommunityPost?>(null) }
    var post by postState
    val commentsState = remember { mutableStateOf<List<CommunityComment>>(emptyList()) }
    var comments by commentsState
    val commentInputState = remember { mutableStateOf("") }
    var commentInput by commentInputState
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    // An empty list means the viewer is closed. A non-empty list opens it at viewerIndex.
    var viewerImages by remember { mutableStateOf<List<String>>(emptyList()) }
    var viewerIndex by remember { mutableIntStateOf(0) }
    // 加载失败时展示错误态（帖子可能已被删除或网络异常）。
    var loadError by remember { mutableStateOf<String?>(null) }
    // Raised by the retry button. Because it is a LaunchedEffect key, each change runs the load
    // again.
    var loadTrigger by remember { mutableIntStateOf(0) }

    // Runs again whenever postId or loadTrigger changes, and cancels any earlier run. Clearing the
    // error and the post first puts the screen back on the spinner. The post is fetched before the
    // comments, and the error is set only after both calls return, so a failed post load keeps the
    // spinner up until the comment fetch also ends.
    LaunchedEffect(postId, loadTrigger) {
        loadError = null
        post = null
        post = fetchPostDetail(AuthStore.token.value, postId)
        comments = fetchCommunityComments(postId)
        if (post == null) loadError = "帖子加载失败，可能已被删除或网络异常"
    }

    Column(modifier = Modifier.fillMaxSize().background(appBackground)) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(com.belnorex.fishing.ui.theme.primary)
                .padding(start = 8.dp, top = 44.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = Color.White,
                )
            }
            Text(
                text = "帖子详情",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Copied into a local val so the delegated state can be smart-cast to non-null. The error
        // view takes priority over both the spinner and the list.
        val err = loadError
        if (err != null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = null,
                        tint = textMuted,
                        modifier = Modifier.size(40.dp),
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(err, color = textMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(
                        onClick = { loadTrigger++ },
                        colors = ButtonDefaults.buttonColors(containerColor = com.belnorex.fishing.ui.theme.primary),
                        shape = RoundedCornerShape(10.dp),
                    ) { Text("重试", color = Color.White) }
                }
            }
            // Leaves the Column early, so neither the list nor the comment input bar is drawn
            // while the error view shows.
            return@Column
        }

        // A null post with no error means a load is still running, so only the spinner is drawn.
        val p = post
        if (p == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = com.belnorex.fishing.ui.theme.primary)
            }
            return@Column
        }

        // weight(1f) gives the list all the height left under the header, which keeps the input
        // bar pinned to the bottom.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Post header
            item {
                // Each image tap gives the viewer the post's full image list plus the tapped
                // index, so the viewer can page through every image and not just the tapped one.
                PostDetailHeader(
                    post = p,
                    onSpotLinkClick = onSpotLinkClick,
                    onImageClick = { idx ->
                        viewerImages = p.images
                        viewerIndex = idx
                    },
                    // togglePostLike answers with the new like state and count, and both are set on the post.
                    onLikeClick = ToggleLikeAction(context, onRequireLogin, scope, p, postState),
                )
            }

            // Post body
            item {
                // Reads both counts from the current post, so when the like or send action
                // replaces the post in postState, the new numbers show here on the next redraw.
                PostCommentsHeader(post = p)
            }

            // Comments section
            if (comments.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "暂无评论，来抢沙发吧~",
                            color = textMuted,
                            fontSize = 14.sp,
                        )
                    }
                }
            } else {
                // Built from the current comments on each pass. items is keyed by comment id, so
                // rows keep their identity when the list is refetched after sending. Ids must be
                // unique, because LazyColumn rejects duplicate keys.
                val commentItem = PostDetailCommentItem(comments, onSpotLinkClick)
                items(comments.size, key = { comments[it].id }) { index ->
                    commentItem(this, index)
                }
            }
        }

        // Comment input bar
        Surface(
            color = Color.White,
            shadowElevation = 8.dp,
        ) {
            // imePadding lifts the bar above the soft keyboard, and navigationBarsPadding keeps it
            // clear of the system navigation bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = commentInput,
                    onValueChange = { commentInput = it },
                    placeholder = { Text("写评论...", fontSize = 14.sp) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(22.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = com.belnorex.fishing.ui.theme.primary,
                        unfocusedBorderColor = borderColor,
                    ),
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Disabled while the input is empty or only whitespace, and while a send is in
                // flight, so one tap cannot submit the same text twice.
                Button(
                    // addCommunityComment, then the list is refetched so the new comment shows the
                    // server's data and id, and the comment count is raised by one locally.
                    onClick = PostDetailSendAction(
                        context, onRequireLogin, scope, commentInputState, submittingState,
                        postId, commentsState, postState,
                    ),
                    enabled = commentInput.isNotBlank() && !submitting,
                    colors = ButtonDefaults.buttonColors(containerColor = com.belnorex.fishing.ui.theme.primary),
                    shape = RoundedCornerShape(22.dp),
                ) {
                    Text("发送", color = Color.White)
                }
            }
        }
    }

    // Image viewer overlay
    if (viewerImages.isNotEmpty()) {
        // Drawn after the Column, so it sits on top of the whole screen. Dismissing it empties
        // viewerImages, which removes it on the next redraw.
        CommunityImageViewer(
            images = viewerImages,
            initialIndex = viewerIndex,
            onDismiss = { viewerImages = emptyList() },
        )
    }
}

/** 帖子头部：作者、时间与 IP 属地、正文（钓点编号可点）、图片九宫格、点赞按钮。 */
@Composable
private fun PostDetailHeader(
    post: CommunityPost,
    onSpotLinkClick: (String) -> Unit,
    onImageClick: (Int) -> Unit,
    onLikeClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(post.authorAvatar, post.nickname, 40.dp)
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank nickname, including one made only of spaces, falls back to the default
                // name.
                Text(post.nickname.ifBlank { "钓友" }, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Blank parts are dropped before joining. With no IP location only the time shows,
                // with no trailing separator.
                Text(
                    listOf(formatGroupTime(post.createdAt), post.ipLocation).filter { it.isNotBlank() }.joinToString(" · "),
                    color = textMuted, fontSize = 12.sp,
                )
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        SpotLinkText(post.content, fontSize = 15.sp, lineHeight = 23.sp, onSpotLinkClick = onSpotLinkClick)
        // 九宫格：每行三张，图片下标按行列算出
        post.images.chunked(3).forEachIndexed { row, keys ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Images are laid out in rows of three, and each tap reports row * 3 + col. With
                // five images, the second picture in the second row reports 1 * 3 + 1 = 4, its
                // place in post.images.
                keys.forEachIndexed { col, key ->
                    PostImage(key, Modifier.weight(1f), onClick = { onImageClick(row * 3 + col) }, square = true)
                }
                // Pads a short last row with empty weighted cells. With five images, the second
                // row gets 3 - 2 = 1 Spacer, so its two pictures keep the same width as the three
                // above.
                repeat(3 - keys.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The whole icon-and-label row is the tap target for the like action, not just the heart.
        Row(
            modifier = Modifier.clickable(onClick = onLikeClick).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Filled red heart with the "已赞" label when the viewer has liked the post. Otherwise
            // an outlined muted heart with "点赞".
            Icon(
                imageVector = if (post.myLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = null,
                tint = if (post.myLiked) Color(0xFFD8654F) else textMuted,
                modifier = Modifier.size(18.dp),
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(if (post.myLiked) "已赞" else "点赞", color = textMuted, fontSize = 13.sp)
        }
    }
}

/** 评论区标题：评论数与获赞数 */
@Composable
private fun PostCommentsHeader(post: CommunityPost) {
    // Comment count on the left and like count pushed to the right edge by the weighted Spacer
    // between them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("评论 ${post.commentsCount}", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.weight(1f))
        Text("赞 ${post.likesCount}", color = textMuted, fontSize = 13.sp)
    }
}

/** 单条评论：头像、昵称、时间与 IP 属地、正文（钓点编号可点） */
@Composable
internal fun CommentContent(comment: CommunityComment, onSpotLinkClick: (String) -> Unit) {
    // Top alignment keeps the avatar level with the first line of text when the comment body wraps
    // onto several lines.
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.Top) {
        UserAvatar(comment.avatar, comment.nickname, 32.dp)
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only an empty nickname gets the default name here. The name takes the spare
                // width so the time and location stay at the right edge.
                Text(
                    comment.nickname.ifEmpty { "钓友" }, color = com.belnorex.fishing.ui.theme.primary,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                )
                // Same time-and-location join as the post header, so blank parts are dropped and
                // no stray separator appears.
                Text(
                    listOf(formatGroupTime(comment.createdAt), comment.ipLocation).filter { it.isNotBlank() }.joinToString(" · "),
                    color = textMuted, fontSize = 11.sp,
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            SpotLinkText(comment.content, fontSize = 14.sp, onSpotLinkClick = onSpotLinkClick)
        }
    }
}
