/*
 * Click handler that fills the block-menu state with a "post" target built from the captured post.
 * It uses the id as text, the author id, the nickname and the content as the snapshot.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.CommunityPost

internal class SetBlockTargetAction(
    private val post: CommunityPost,
    private val blockMenuTargetState: MutableState<ReportBlockTarget?>
) : () -> Unit {

    override fun invoke() {
        blockMenuTargetState.value = ReportBlockTarget(
            targetType = "post",
            targetId = post.id.toString(),
            userId = post.authorId,
            nickname = post.nickname,
            snapshot = post.content
        )
    }
}
