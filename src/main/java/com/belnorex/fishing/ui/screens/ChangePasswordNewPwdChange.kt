/*
 * Handles text-field changes by storing each typed value into the new-password state that
 * ChangePasswordClick validates.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

private class ChangePasswordNewPwdChange(private val newPwd: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { newPwd.value = it }
}
