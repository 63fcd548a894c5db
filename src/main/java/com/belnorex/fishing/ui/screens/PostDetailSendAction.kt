/*
 * Posts a comment after checking for a login token and non-blank input. A coroutine then sends the
 * trimmed text, clears the input, reloads the comments and raises the post's count, with a sending
 * flag set around the work.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.CommunityComment
import com.belnorex.fishing.data.CommunityPost
import com.belnorex.fishing.data.addCommunityComment
import com.belnorex.fishing.data.fetchCommunityComments

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PostDetailSendAction(
    private val context: Context,
    private val onRequireLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val inputState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
    private val postId: Long,
    private val commentsState: MutableState<List<CommunityComment>>,
    private val postState: MutableState<CommunityPost?>
) : () -> Unit {
    override fun invoke() {
        val tk = AuthStore.token.value
        if (tk == null) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
            onRequireLogin()
            return
        }
        // Blank input is ignored silently, with no toast and no change to the sending flag.
        if (inputState.value.isBlank()) {
            return
        }
        sendingState.value = true
        scope.launch {
            try {
                // The text is read inside the coroutine, not at the moment invoke ran.
                addCommunityComment(tk, postId, inputState.value.trim())
                inputState.value = ""
                commentsState.value = fetchCommunityComments(postId)
                // The count is raised locally only when a post is loaded; a null post stays null.
                postState.value?.let { p ->
                    postState.value = p.copy(commentsCount = p.commentsCount + 1)
                }
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "评论失败", Toast.LENGTH_SHORT).show()
            } finally {
                // This runs on success or failure, so the sending flag is cleared whenever the
                // coroutine ends.
                sendingState.value = false
            }
        }
    }
}
