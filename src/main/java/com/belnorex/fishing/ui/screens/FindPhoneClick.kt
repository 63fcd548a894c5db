/*
 * Handles the find-by-phone click: without a login token it shows a toast and asks the caller to
 * log in, otherwise it opens the find dialog.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.AuthStore

class FindPhoneClick(
  private val context: Context,
  private val onRequireLogin: () -> Unit,
  private val findPhone: MutableState<String>,
  private val showFindDialog: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    if (AuthStore.token.value == null) {
      Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
      onRequireLogin()
    } else {
      // Clears any earlier phone input before the dialog is shown.
      findPhone.value = ""
      showFindDialog.value = true
    }
  }
}
