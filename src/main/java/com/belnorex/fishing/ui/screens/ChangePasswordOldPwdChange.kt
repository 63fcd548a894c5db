/*
 * Handles text-field changes by writing each edit into the old-password state that
 * ChangePasswordClick sends.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

private class ChangePasswordOldPwdChange(private val oldPwd: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { oldPwd.value = it }
}
