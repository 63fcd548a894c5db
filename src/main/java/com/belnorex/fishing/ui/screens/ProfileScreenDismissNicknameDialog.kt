/*
 * Returns a callback that hides the nickname dialog by setting its shared flag to false.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal fun profileScreenDismissNicknameDialog(
    showNicknameDialog: MutableState<Boolean>,
): () -> Unit {
    return { showNicknameDialog.value = false }
}
