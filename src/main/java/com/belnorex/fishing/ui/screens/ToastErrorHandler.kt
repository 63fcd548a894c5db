/*
 * Shows each error message it receives as a short toast in the given context.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast

private class ToastErrorHandler(
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
