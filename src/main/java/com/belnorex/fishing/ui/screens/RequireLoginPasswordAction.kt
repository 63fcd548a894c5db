/*
 * Callback that gates the showPassword flag behind login: with no token it shows a short toast
 * prompt and calls onRequireLogin, otherwise it sets showPassword to true.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class RequireLoginPasswordAction(
    private val context: android.content.Context,
    private val onRequireLogin: () -> Unit,
    private val token: State<String?>,
    private val showPassword: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A null token means signed out.
        if (token.value == null) {
            android.widget.Toast.makeText(context, "请先登录", android.widget.Toast.LENGTH_SHORT).show()
            // On this path showPassword is left unchanged, so only the login redirect happens.
            onRequireLogin()
        } else {
            showPassword.value = true
        }
    }
}
