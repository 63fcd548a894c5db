/*
 * Handles the change-password submit. It validates the form state, then calls changePassword in
 * the given coroutine scope while the shared submitting flag is raised. Success passes a message
 * to onDone, and failure shows a toast.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnorex.fishing.data.changePassword
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ChangePasswordClick(private val context: Context, private val scope: CoroutineScope, private val token: State<String?>, private val newPwd: MutableState<String>, private val confirmPwd: MutableState<String>, private val submitting: MutableState<Boolean>, private val onDone: (String) -> Unit, private val oldPwd: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // With no token, the click returns silently and shows no message.
        val t = token.value ?: return
        // The length is checked before the match, so a 5-character password is rejected even when
        // both fields agree.
        if (newPwd.value.length < 6) { Toast.makeText(context, "新密码至少6位", Toast.LENGTH_SHORT).show(); return }
        if (newPwd.value != confirmPwd.value) { Toast.makeText(context, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show(); return }
        // The flag is set before launching so that readers of submitting see the busy state at
        // once.
        submitting.value = true
        scope.launch {
            try {
                changePassword(t, oldPwd.value, newPwd.value)
                onDone("密码已修改，下次登录请用新密码")
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "修改失败", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs after success or an exception, so the flag always clears.
                submitting.value = false
            }
        }
    }
}
