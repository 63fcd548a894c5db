/*
 * Sends one gallery image as a chat message, decoding and uploading on the IO dispatcher. The
 * sending flag is cleared however the attempt ends.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.getUploadTicket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 图库选图：读取 → 压缩 → 获取上传地址 → 上传图片 → 以 image 类型发送 */
internal suspend fun uploadGalleryImage(
    token: String,
    doSend: (String, String) -> Unit,
    context: Context,
    uri: Uri,
    sendingState: MutableState<Boolean>,
) {
    try {
        // A null bitmap ends silently with no toast and no send, but finally still clears the
        // flag.
        val bitmap = withContext(Dispatchers.IO) { decodeGalleryBitmap(uri, context) } ?: return
        val bytes = compressImage(bitmap)
        val (imageUrl, uploadUrl) = getUploadTicket(token, "jpg")
        withContext(Dispatchers.IO) { putToCos(uploadUrl, bytes) }
        doSend(imageUrl, "image")
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "图片发送失败", Toast.LENGTH_LONG).show()
    } finally {
        sendingState.value = false
    }
}
