/*
 * Adds one row per comment to a lazy list, skipping comments whose userId is in the blocked set.
 * Each row shows the nickname and the content. A long press stores that comment in menuComment so
 * code observing that state can react to it.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.CommunityComment
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textPrimary

internal class CommentListContent(
    private val comments: MutableState<List<CommunityComment>>,
    private val blockedIds: State<Set<String>>,
    private val menuComment: MutableState<CommunityComment?>
) : (LazyListScope) -> Unit {
    /**
     * combinedClickable needs this opt-in; the empty onClick is required by the call, and the long
     * press is the real action.
     */
    @OptIn(ExperimentalFoundationApi::class)
    override fun invoke(scope: LazyListScope) {
        // The filter is re-run on each invocation, so blocking user u1 drops all of u1's comments
        // the next time the list is built.
        val visibleComments = comments.value.filterNot { it.userId in blockedIds.value }
        // Rows are keyed by comment id so they keep their identity when filtering removes earlier
        // items; duplicate ids would make the lazy list throw.
        scope.items(visibleComments, key = { it.id }) { comment ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onClick = {},
                        onLongClick = { menuComment.value = comment }
                    )
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // An empty nickname falls back to a fixed placeholder label.
                Text(text = comment.nickname.ifEmpty { "钓友" }, color = primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(8.dp))
                Text(text = comment.content, color = textPrimary, fontSize = 13.sp)
            }
        }
    }
}
