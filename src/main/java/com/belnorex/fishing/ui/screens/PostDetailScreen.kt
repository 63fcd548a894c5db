package com.belnorex.fishing.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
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
import com.belnorex.fishing.data.CommentResult
import com.belnorex.fishing.data.CommunityComment
import com.belnorex.fishing.data.CommunityPost
import com.belnorex.fishing.data.LikeResult
import com.belnorex.fishing.data.commentCommunityPost
import com.belnorex.fishing.data.fetchCommunityComments
import com.belnorex.fishing.data.fetchPostDetail
import com.belnorex.fishing.data.likeCommunityPost
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.textMuted
import kotlinx.coroutines.launch

@Composable
fun PostDetailScreen(
    postId: Long,
    onBack: () -> Unit,
    onRequireLogin: () -> Unit = {},
    onSpotLinkClick: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var post by remember { mutableStateOf<CommunityPost?>(null) }
    var comments by remember { mutableStateOf<List<CommunityComment>>(emptyList()) }
    var commentInput by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var viewerImages by remember { mutableStateOf<List<String>>(emptyList()) }
    var viewerIndex by remember { mutableIntStateOf(0) }
    // 加载失败时展示错误态（帖子可能已被删除或网络异常）。
    var loadError by remember { mutableStateOf<String?>(null) }
    var loadTrigger by remember { mutableIntStateOf(0) }

    // Reruns whenever postId changes or loadTrigger is bumped by the retry button. Error and post
    // are cleared first, so a retry shows the spinner instead of the old error or stale content.
    LaunchedEffect(postId, loadTrigger) {
        loadError = null
        post = null
        post = fetchPostDetail(AuthStore.token.value, postId)
        comments = fetchCommunityComments(postId)
        // The error state depends only on the post. Comments are assigned whatever the fetch
        // returns, and an empty list shows the "no comments" row.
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

        // Copied into a local so the null check smart-casts; a delegated var cannot be smart-cast.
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
            // Leaving the Column early also hides the comment bar, so it only appears once a post
            // has loaded.
            return@Column
        }

        val p = post
        if (p == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = com.belnorex.fishing.ui.theme.primary)
            }
            return@Column
        }

        // weight(1f) gives the list the leftover height, which keeps the input bar pinned at the
        // bottom.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Post header
            item {
                PostDetailHeader(
                    post = p,
                    onSpotLinkClick = onSpotLinkClick,
                    onImageClick = { idx ->
                        viewerImages = p.images
                        viewerIndex = idx
                    },
                    onLikeClick = {
                        if (!AuthStore.isLoggedIn) { onRequireLogin(); return@PostDetailHeader }
                        scope.launch {
                            val result = likeCommunityPost(AuthStore.token.value, postId)
                            if (result is LikeResult.Success) {
                                // Updates the current post state, not the captured p, so a like
                                // that finishes after a reload lands on the latest post. Only the
                                // count from a Success result is applied; other results change
                                // nothing.
                                post = post?.copy(likeCount = result.likeCount)
                            }
                        }
                    },
                )
            }

            // Post body
            item {
                PostBodyContent(post = p)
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
                // Keys must be unique across comments; Compose rejects duplicate keys in a lazy
                // list.
                items(comments, key = { it.id }) { comment ->
                    CommentItem(
                        comment = comment,
                        onSpotLinkClick = onSpotLinkClick,
                    )
                }
            }
        }

        // Comment input bar
        Surface(
            color = Color.White,
            shadowElevation = 8.dp,
        ) {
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
                Button(
                    onClick = {
                        if (!AuthStore.isLoggedIn) { onRequireLogin(); return@Button }
                        val text = commentInput.trim()
                        if (text.isBlank() || submitting) return@Button
                        scope.launch {
                            // submitting blocks a second send while one is in flight. It is reset
                            // before the result is handled, so the button re-enables even when the
                            // send fails.
                            submitting = true
                            val result = commentCommunityPost(text, postId)
                            submitting = false
                            when (result) {
                                is CommentResult.Success -> {
                                    commentInput = ""
                                    // After a successful send, the list is refetched rather than
                                    // appending locally, so the new comment shows the server's
                                    // data and id.
                                    comments = fetchCommunityComments(postId)
                                    // The comment count is raised by one locally rather than
                                    // reloading the post. If post became null meanwhile, the safe
                                    // call leaves it null and the increment is skipped.
                                    post = post?.copy(commentCount = post!!.commentCount + 1)
                                }
                                is CommentResult.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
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
        CommunityImageViewer(
            images = viewerImages,
            initialIndex = viewerIndex,
            onDismiss = { viewerImages = emptyList() },
        )
    }
}
