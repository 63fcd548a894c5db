/*
 * Decodes the image at the Uri on the IO dispatcher, compresses it, requests an upload ticket,
 * sends the bytes to the ticket's URL, then sets the profile avatar to the ticket id and saves the
 * returned user. Any exception becomes a toast showing its message.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.apiUpdateProfile
import com.belnorex.fishing.data.getUploadTicket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadProfileAvatar(
    uri: Uri,
    context: Context,
    tk: String,
    avatarUploading: MutableState<Boolean>
) {
    try {
        val bmp = withContext(Dispatchers.IO) { publishPostBitmap(uri, context) } ?: throw Exception("图片解析失败")
        val bytes = compressImage(bmp)
        // Only the compressed bytes are used afterwards, so the bitmap's memory is released early.
        bmp.recycle()
        val (ticketId, uploadUrl) = getUploadTicket(tk, "jpg")
        withContext(Dispatchers.IO, profileScreenPutAvatar(uploadUrl, bytes))
        // The avatar field gets the ticket id, not the upload URL.
        val updated = apiUpdateProfile(tk, avatar = ticketId)
        AuthStore.saveUser(context, updated)
        Toast.makeText(context, "头像已更新", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "头像更新失败", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after success and failure alike, so the caller's uploading flag is always cleared.
        avatarUploading.value = false
    }
}
