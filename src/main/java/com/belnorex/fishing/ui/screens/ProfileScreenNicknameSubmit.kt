/*
 * Builds the nickname submit callback. Blank input, after trimming, gets a toast and stops there;
 * otherwise a coroutine updates the profile, saves the returned user and shows a toast with the
 * result.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.apiUpdateProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun profileScreenNicknameSubmit(
    context: Context,
    scope: CoroutineScope,
    nicknameInput: MutableState<String>,
    token: State<String?>,
    showNicknameDialog: MutableState<Boolean>,
): () -> Unit {
    return submit@{
        val newNick = nicknameInput.value.trim()
        if (newNick.isBlank()) {
            Toast.makeText(context, "昵称不能为空", Toast.LENGTH_SHORT).show()
            return@submit
        }
        scope.launch {
            try {
                // If the token is null, !! throws inside the try, so the catch shows a toast
                // instead of crashing.
                val updated = apiUpdateProfile(token.value!!, newNick)
                AuthStore.saveUser(context, updated)
                Toast.makeText(context, "昵称已更新", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "修改失败", Toast.LENGTH_SHORT).show()
            }
        }
        // This runs right after launch, so the dialog closes before the update finishes.
        showNicknameDialog.value = false
    }
}
