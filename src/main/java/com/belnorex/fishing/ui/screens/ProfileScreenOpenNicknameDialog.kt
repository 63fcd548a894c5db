package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnorex.fishing.data.UserProfile

@Suppress("FunctionName")
internal fun ProfileScreen_openNicknameDialog_lambda(
    user: State<UserProfile?>,
    nicknameInput: MutableState<String>,
    showNicknameDialog: MutableState<Boolean>,
): () -> Unit {
    // Prefills the input with the current nickname, or empty when no user is loaded, before
    // showing the dialog.
    val lambda = {
                                nicknameInput.value = user.value?.nickname ?: ""
                                showNicknameDialog.value = true
                            }
    return lambda
}
