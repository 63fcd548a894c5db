/*
 * Handles text-field changes by writing each typed value into the shared confirmation-password
 * state.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

private class ChangePasswordConfirmPwdChange(private val confirmPwd: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { confirmPwd.value = it }
}
