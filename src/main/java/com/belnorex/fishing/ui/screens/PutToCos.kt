/*
 * Encodes a bitmap as JPEG bytes and uploads a byte array with one blocking HTTP PUT to a given
 * URL, labeled image/jpeg.
 */
package com.belnorex.fishing.ui.screens

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** 图片压成 JPEG（质量 85），上传前调用 */
internal fun compressImage(bitmap: Bitmap): ByteArray {
    val out = ByteArrayOutputStream()
    // 85 is the JPEG quality on the 0 to 100 scale.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return out.toByteArray()
}

/**
 * 把 JPEG 字节 PUT 到上传凭证给的预签名地址。阻塞调用，调用方放在 Dispatchers.IO 里；
 * 非 2xx 时抛出 IOException，消息给 Toast 显示。
 */
internal fun putToCos(putUrl: String, bytes: ByteArray) {
    val conn = URL(putUrl).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = "PUT"
        conn.doOutput = true
        conn.connectTimeout = 10000
        conn.readTimeout = 30000
        conn.setRequestProperty("Content-Type", "image/jpeg")
        // The body is streamed with a Content-Length equal to bytes.size, for example 120000 for a
        // 120000-byte image.
        conn.setFixedLengthStreamingMode(bytes.size)
        conn.outputStream.use { it.write(bytes) }
        // A 403 reply, for example, throws "图片上传失败 (403)".
        val code = conn.responseCode
        if (code !in 200..299) throw IOException("图片上传失败 ($code)")
    } finally {
        // This runs on success and on a throw, so the connection is always released.
        conn.disconnect()
    }
}
