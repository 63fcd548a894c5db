/*
 * Posts the trimmed input as a comment on the post, then clears the input, reloads the comment
 * list and calls onRefresh. Any exception shows a short toast with its message or a fallback text.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.CommunityComment
import com.belnorex.fishing.data.CommunityPost
import com.belnorex.fishing.data.addCommunityComment
import com.belnorex.fishing.data.fetchCommunityComments

internal class SubmitCommentAction(
    private val token: String,
    private val post: CommunityPost,
    private val onRefresh: () -> Unit,
    private val context: Context,
    private val input: MutableState<String>,
    private val comments: MutableState<List<CommunityComment>>,
    private val sending: MutableState<Boolean>
) {
    suspend fun submit() {
        try {
            addCommunityComment(token, post.id, input.value.trim())
            // The input is cleared only after the add succeeds, so a failed send keeps the user's
            // text.
            input.value = ""
            comments.value = fetchCommunityComments(post.id)
            onRefresh()
        } catch (error: Exception) {
            Toast.makeText(context, error.message ?: "评论失败", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs on success and failure alike, so sending is reset after every attempt.
            sending.value = false
        }
    }
}
