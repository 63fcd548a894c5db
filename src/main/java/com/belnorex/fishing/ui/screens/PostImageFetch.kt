/*
 * Turns an image key into a bitmap in two network steps: the image-url endpoint answers with JSON
 * whose url field holds a direct address, those bytes are downloaded, decoded through
 * BitmapSampler with 720 as its size argument, and cached in PostImageCache under the key.
 */
package com.belnorex.fishing.ui.screens

import android.graphics.Bitmap
import com.belnorex.fishing.data.SERVER_BASE
import com.belnorex.fishing.ui.components.BitmapSampler
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 用 key 换取图片地址，下载后采样解码并写入缓存 */
internal fun postImageFetch(urlKey: String): Bitmap? {
    return try {
        val ticketUrl = URL("$SERVER_BASE/api/image-url?key=$urlKey")
        val ticket = (ticketUrl.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
        }
        val ticketBody = try { ticket.inputStream.bufferedReader().use { it.readText() } } finally { ticket.disconnect() }
        val directUrl = org.json.JSONObject(ticketBody).optString("url", "")
        // An empty or absent url yields null, and any thrown error also yields null.
        if (directUrl.isEmpty()) return null

        val bytes = URL(directUrl).openConnection().run {
            this as HttpURLConnection
            connectTimeout = 8000; readTimeout = 15000
            inputStream.use { it.readBytes() }
        }
        val bm = BitmapSampler.decodeSampled(BmpStream(bytes), 720)
        if (bm != null) PostImageCache.put(urlKey, bm)
        bm
    } catch (e: Exception) { null }
}
