/*
 * Click handler that opens a chat with a post's author, passing author id and then nickname, or
 * shows a short toast when the author id is empty or is the current user's.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast

import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.CommunityPost

internal class ChatWithAuthorAction(
    private val post: CommunityPost,
    private val onOpenChat: (String, String) -> Unit,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        val currentUserId = AuthStore.user.value?.id
        // With no signed-in user the id is null, so any non-empty author id passes.
        if (post.authorId.isNotEmpty() && post.authorId != currentUserId) {
            onOpenChat(post.authorId, post.nickname)
        } else {
            Toast.makeText(context, "不能和自己聊天", Toast.LENGTH_SHORT).show()
        }
    }
}
