/*
 * Builds the publish button handler: it checks for a login, then for text or an image, and only
 * then sets publishing and launches publishPostCoroutine in the given scope.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun publishPostClickAction(
    context: Context,
    scope: CoroutineScope,
    content: MutableState<String>,
    imageUris: MutableState<List<Uri>>,
    onPublished: () -> Unit,
    onRequireLogin: () -> Unit,
    publishing: MutableState<Boolean>,
): () -> Unit {
    return {
        val token = AuthStore.token.value
        if (token == null) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
            onRequireLogin()
        } else if (content.value.isBlank() && imageUris.value.isEmpty()) {
            Toast.makeText(context, "写点什么或选张图吧", Toast.LENGTH_SHORT).show()
        } else {
            // Set before launching so the flag is already true when the click returns;
            // publishPostCoroutine clears it in its finally block.
            publishing.value = true
            scope.launch {
                publishPostCoroutine(token, context, onPublished, imageUris, content, publishing)
            }
        }
    }
}
