package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun ProfileScreen_nicknameChange_lambda(
    nicknameInput: MutableState<String>,
): (String) -> Unit {
    // Stores the raw text untrimmed; trimming happens only on submit.
    val lambda = {
                        v: String ->
                        nicknameInput.value = v
                        Unit
                    }
    return lambda
}
