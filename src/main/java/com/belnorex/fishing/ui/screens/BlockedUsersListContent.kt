/*
 * Renders the blocked-user list as LazyColumn rows, each showing a name and an unblock button,
 * from the shared mutable list state. A click needs a non-null token. It then launches a coroutine
 * that calls unblockUser, removes the local record and filters the entry out of the state, which
 * triggers recomposition. Any exception is reported in a toast.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.BlockedUsersStore
import com.belnorex.fishing.data.unblockUser
import com.belnorex.fishing.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the LazyListScope function type so an instance can be passed directly as LazyColumn
 * content; each pair is (uid, display name).
 */
internal class BlockedUsersListContent(
    private val blockedState: MutableState<List<Pair<String, String>>>,
    private val scope: CoroutineScope,
    private val tokenState: State<String?>,
    private val context: Context,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val blocked = blockedState.value
        // Keys are uids, which must be unique because LazyColumn rejects duplicate keys.
        lazyColumn.items(blocked, key = { it.first }) { (uid, name) ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank name is shown as a fixed fallback label.
                Text(name.ifBlank { "钓友" }, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 14.sp)
                // With a null token the click does nothing.
                TextButton(onClick = {
                    val tok = tokenState.value ?: return@TextButton
                    scope.launch {
                        try {
                            unblockUser(tok, uid)
                            // Runs only after unblockUser returns without throwing, so a failed
                            // request leaves the local store and list unchanged.
                            BlockedUsersStore.removeLocal(context, uid)
                            // Reads the current state rather than the earlier snapshot, so other
                            // removals made meanwhile are kept; for example, [a,b,c] minus b gives
                            // [a,c].
                            val list = blockedState.value
                            blockedState.value = list.filter { it.first != uid }
                            Toast.makeText(context, "已取消拉黑", Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            // An exception with a null message falls back to fixed text.
                            Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_LONG).show()
                        }
                    }
                }) {
                    Text("取消拉黑", fontSize = 12.sp)
                }
            }
        }
    }
}
