package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.CommunityPost
import com.belnorex.fishing.data.togglePostLike
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleLikeAction(
    private val context: Context,
    private val onRequireLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val post: CommunityPost,
    // in-projected so a screen holding a nullable post (PostDetail) can pass its state too
    private val postState: MutableState<in CommunityPost>
) : () -> Unit {
    override fun invoke() {
        val token = AuthStore.token.value
        // Without a token, no request is sent; the user sees a login prompt instead.
        if (token == null) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
            onRequireLogin()
        } else {
            scope.launch {
                // The server returns the new like state and count; the post is updated with both.
                try {
                    val (liked, count) = togglePostLike(token, post.id)
                    // Copies the post given at construction, not postState's current value.
                    postState.value = post.copy(likesCount = count, myLiked = liked)
                } catch (e: Exception) {
                    // On any failure postState is left unchanged; a toast shows the message or a
                    // fallback.
                    Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
