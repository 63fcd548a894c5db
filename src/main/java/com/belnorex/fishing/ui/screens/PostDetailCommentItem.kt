/*
 * Shows one comment from the list as a rounded white card followed by a small gap, and passes
 * spot-link clicks on to the caller's callback.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.belnorex.fishing.data.CommunityComment

class PostDetailCommentItem(
    private val items: List<CommunityComment>,
    private val onSpotLinkClick: (String) -> Unit
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because an index out of range throws instead of showing
        // nothing.
        val comment = items[index]
        Surface(
            modifier = Modifier.padding(horizontal = 16.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color.White
        ) {
            CommentContent(comment, onSpotLinkClick)
        }
        // The 6 dp spacer after each card separates one comment from the next.
        Spacer(Modifier.height(6.dp))
    }
}
