package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun ProfileScreen_dismissNicknameDialog_lambda(
    showNicknameDialog: MutableState<Boolean>,
): () -> Unit {
    // Only hides the dialog; the typed text stays in nicknameInput.
    val lambda = { showNicknameDialog.value = false }
    return lambda
}
