/*
 * Saves a community image into the device's shared Pictures collection in two steps.
 * saveCommunityImage asks the server's image-url endpoint for the download address of a key,
 * downloads the bytes and hands them to saveBytes. saveBytes writes through MediaStore on Android
 * 10 and later, or as a plain file plus a media scan on older releases. Failures such as a blank
 * key, an empty body or a network error end as false instead of an exception.
 */
package com.belnorex.fishing.data

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ImageSaver {

    /**
     * Runs on the IO dispatcher, so it may be called from the main thread; the result is true only
     * when the bytes were downloaded and saveBytes reported success.
     */
    suspend fun saveCommunityImage(context: Context, urlKey: String): Boolean = withContext(Dispatchers.IO) {
        if (urlKey.isBlank()) return@withContext false
        try {
            val proxyUrl = "$SERVER_BASE/api/image-url?key=" + URLEncoder.encode(urlKey, "UTF-8")
            val proxyConn = URL(proxyUrl).openConnection() as HttpURLConnection
            proxyConn.connectTimeout = 8000
            proxyConn.readTimeout = 8000
            // HttpURLConnection throws when inputStream is read on an error status, so a failed
            // lookup lands in the catch below and returns false.
            val proxyResp = InputStreamReader(proxyConn.inputStream, Charsets.UTF_8).readText()
            proxyConn.disconnect()
            val realUrl = JSONObject(proxyResp).optString("url", "")
            if (realUrl.isEmpty()) return@withContext false

            val imageConn = URL(realUrl).openConnection() as HttpURLConnection
            imageConn.connectTimeout = 8000
            imageConn.readTimeout = 30000
            val bytes = imageConn.inputStream.use { it.readBytes() }
            imageConn.disconnect()
            if (bytes.isEmpty()) return@withContext false

            // The extension comes from the key, not from the response: a key containing .png
            // anywhere, in any case, is saved as PNG, and every other key as JPEG.
            val ext = when {
                urlKey.contains(".png", ignoreCase = true) -> "png"
                else -> "jpg"
            }
            saveBytes(context, bytes, ext)
        } catch (e: Exception) {
            false
        }
    }

    private fun saveBytes(context: Context, bytes: ByteArray, ext: String): Boolean {
        val displayName = "有鱼AI_" +
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)
                .format(Date()) + "." + ext
        val mime = if (ext == "png") "image/png" else "image/jpeg"

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/有鱼AI")
                // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes are
                // written; it is set back to 0 after the write.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues
            ) ?: return false
            try {
                context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                    ?: return false
            } catch (e: Exception) {
                // Removes the entry that was just inserted, so a failed write does not leave an
                // empty image behind.
                context.contentResolver.delete(uri, null, null)
                return false
            }
            contentValues.clear()
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
            context.contentResolver.update(uri, contentValues, null, null)
            true
        } else {
            try {
                val picDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "有鱼AI"
                )
                if (!picDir.exists() && !picDir.mkdirs()) return false
                val file = File(picDir, displayName)
                FileOutputStream(file).use { it.write(bytes) }
                // Without this scan the new file would not show up in the media library on these
                // older releases.
                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mime), null)
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
