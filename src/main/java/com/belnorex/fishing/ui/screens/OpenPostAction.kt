/*
 * Click handler that passes the captured post's id to the open-post callback.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.CommunityPost

internal class OpenPostAction(
    private val onOpenPost: (Long) -> Unit,
    private val post: CommunityPost
) : () -> Unit {

    override fun invoke() {
        onOpenPost(post.id)
    }
}
