/*
 * Returns a text-change callback that copies each typed value into the shared nickname input.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal fun profileScreenNicknameChange(
    nicknameInput: MutableState<String>,
): (String) -> Unit {
    return { v -> nicknameInput.value = v }
}
