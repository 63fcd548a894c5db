/*
 * Callback that deletes the signed-in account in a coroutine on the given scope, then logs out
 * locally, reports success with a toast, hides the confirm dialog and calls onLoggedOut. The
 * shared deleting flag is raised before the launch and lowered in finally, whether the call
 * succeeds or throws.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.deleteAccount
import kotlinx.coroutines.launch

class DeleteAccountAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val token: State<String?>,
    private val deleting: MutableState<Boolean>,
    private val context: android.content.Context,
    private val onLoggedOut: () -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // With no token nothing launches and deleting stays false.
        val t = token.value ?: return
        deleting.value = true
        scope.launch {
            try {
                deleteAccount(t)
                AuthStore.logout(context)
                android.widget.Toast.makeText(context, "账号已注销", android.widget.Toast.LENGTH_SHORT).show()
                showDeleteConfirm.value = false
                onLoggedOut()
            } catch (e: Exception) {
                // On any failure the local session and the confirm dialog are left as they were,
                // and the exception message, or a fallback text, is toasted.
                android.widget.Toast.makeText(context, e.message ?: "注销失败", android.widget.Toast.LENGTH_SHORT).show()
            } finally {
                deleting.value = false
            }
        }
    }
}
