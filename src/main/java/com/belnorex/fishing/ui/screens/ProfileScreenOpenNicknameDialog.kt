/*
 * Returns a callback that opens the nickname dialog. It first fills the input with the current
 * nickname, or an empty string when no user is loaded.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnorex.fishing.data.UserProfile

internal fun profileScreenOpenNicknameDialog(
    user: State<UserProfile?>,
    nicknameInput: MutableState<String>,
    showNicknameDialog: MutableState<Boolean>,
): () -> Unit {
    return {
        nicknameInput.value = user.value?.nickname ?: ""
        showNicknameDialog.value = true
    }
}
