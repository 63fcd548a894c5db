/*
 * Uploads each picked image, then publishes the post with the collected keys, reports success or
 * failure by toast, and always clears publishing at the end.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.getUploadTicket
import com.belnorex.fishing.data.publishPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publishPostCoroutine(
    token: String,
    context: Context,
    onPublished: () -> Unit,
    imageUris: MutableState<List<Uri>>,
    content: MutableState<String>,
    publishing: MutableState<Boolean>,
) {
    try {
        val keys = mutableListOf<String>()
        for (uri in imageUris.value) {
            // Images that fail to decode are skipped, so the post can carry fewer keys than picked
            // Uris.
            val bitmap = withContext(Dispatchers.IO) { publishPostBitmap(uri, context) } ?: continue
            val bytes = compressImage(bitmap)
            val (key, putUrl) = getUploadTicket(token, "jpg")
            withContext(Dispatchers.IO) { publishPostPut(putUrl, bytes) }
            keys.add(key)
        }
        publishPost(token, content.value.trim(), keys)
        Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show()
        onPublished()
    } catch (e: Exception) {
        // Any exception aborts the whole publish and shows its message, or a generic text when it
        // has none.
        Toast.makeText(context, e.message ?: "发布失败", Toast.LENGTH_LONG).show()
    } finally {
        publishing.value = false
    }
}
