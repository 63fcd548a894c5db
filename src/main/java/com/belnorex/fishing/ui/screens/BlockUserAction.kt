/*
 * Runs the block step as a () -> Unit callback: it closes the dialog, takes the stored token, then
 * calls blockUser for the peer in a coroutine and toasts the outcome.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.blockUser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class BlockUserAction(
    private val scope: CoroutineScope,
    private val showBlockDialog: MutableState<Boolean>,
    private val peerId: String,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        showBlockDialog.value = false
        // With no token the call ends here, after the dialog has already been closed.
        val token = AuthStore.token.value ?: return
        scope.launch {
            try {
                blockUser(token, peerId)
                Toast.makeText(context, "已拉黑对方，对方无法再给你发消息", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
