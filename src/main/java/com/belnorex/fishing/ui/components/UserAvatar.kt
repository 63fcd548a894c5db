/*
 * Shows a circular user avatar by turning a key into an image URL through the server, downloading
 * and decoding that image, and caching the result in AvatarCache. Until a bitmap is ready, or if
 * any step fails, it shows a gradient circle with the nickname's first character. Both branches
 * share one modifier, so size, clipping and the gesture handling picked from the given callbacks
 * are the same either way.
 */
package com.belnorex.fishing.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.SERVER_BASE
import com.belnorex.fishing.ui.theme.accent
import com.belnorex.fishing.ui.theme.primary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 用户头像。调 /api/image-url 拿到图片 URL 再下载 + 解码 + 缓存。
 * 加载失败时 fallback 为渐变色 + 昵称首字。
 * onClick / onDoubleTap 均可选，为 null 时不响应对应手势。
 */
@Composable
fun UserAvatar(
    urlKey: String,
    nickname: String,
    size: Dp = 36.dp,
    onClick: (() -> Unit)? = null,
    onDoubleTap: (() -> Unit)? = null,
) {
    // Kept across recompositions; null means the fallback circle is drawn.
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }

    // Keyed on urlKey, so a new key cancels the running load and starts again. The old bitmap
    // stays on screen until the new result is assigned.
    LaunchedEffect(urlKey) {
        // A blank key clears to the fallback without touching the network.
        if (urlKey.isBlank()) { bitmap.value = null; return@LaunchedEffect }
        bitmap.value = withContext(Dispatchers.IO) {
            val resolved = try {
                val cached = AvatarCache.get(urlKey)
                // A cache hit leaves withContext straight away, skipping both requests.
                if (cached != null) return@withContext cached
                // The key is URL-encoded so characters such as & or spaces cannot break the query
                // string.
                val lookup = URL("$SERVER_BASE/api/image-url?key=" + URLEncoder.encode(urlKey, "UTF-8")).openConnection() as HttpURLConnection
                lookup.connectTimeout = 8000; lookup.readTimeout = 8000
                // disconnect runs in finally, so the connection is released even if reading or
                // JSON parsing throws.
                val json = try {
                    JSONObject(BufferedReader(InputStreamReader(lookup.inputStream, Charsets.UTF_8)).use { it.readText() })
                } finally { lookup.disconnect() }
                // A missing or empty "url" field gives a null bitmap, and so does any exception
                // while looking it up.
                json.optString("url", "").ifEmpty { return@withContext null }
            } catch (e: Exception) { return@withContext null }
            try {
                val conn = URL(resolved).openConnection() as HttpURLConnection
                // The image body gets a longer read timeout (15000 ms) than the lookup (8000 ms).
                conn.connectTimeout = 8000; conn.readTimeout = 15000
                // The whole body is buffered, so each call of the stream factory below gets a
                // fresh stream over the same bytes.
                val bytes = conn.inputStream.use { it.readBytes() }
                // 按 720 上限采样解码
                val bmp = BitmapSampler.decodeSampled({ ByteArrayInputStream(bytes) }, 720)
                // Only successful decodes are cached, so a failed image is fetched again the next
                // time the effect runs.
                if (bmp != null) AvatarCache.put(urlKey, bmp)
                bmp
            } catch (_: Exception) { null }
        }
    }

    val mod = Modifier
        .size(size)
        .clip(CircleShape)
        // 双击和单击合在同一个 pointerInput 里检测
        .let {
            // With both handlers set, detectTapGestures holds onTap until the double-tap timeout
            // passes, so a single tap is reported late. Keyed on the handlers, so new ones replace
            // the detector's.
            if (onClick != null && onDoubleTap != null) {
                it.pointerInput(onClick, onDoubleTap) {
                    detectTapGestures(
                        onDoubleTap = { onDoubleTap() },
                        onTap = { onClick() },
                    )
                }
            } else if (onClick != null) {
                // With no double-tap handler, clickable reports taps at once, without waiting out
                // a double-tap timeout.
                it.clickable { onClick() }
            } else if (onDoubleTap != null) {
                // Only double taps are detected here, and single taps are ignored.
                it.pointerInput(onDoubleTap) {
                    detectTapGestures(onDoubleTap = { onDoubleTap() })
                }
            } else it
        }

    // Reading the state here makes the avatar recompose when the load finishes.
    val bmp = bitmap.value
    if (bmp != null) {
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = null,
            modifier = mod,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = mod.background(Brush.linearGradient(listOf(primary, accent))),
            contentAlignment = Alignment.Center,
        ) {
            // The font scales with the avatar: 36.dp gives 14.4.sp. An empty nickname shows the
            // fixed character instead.
            Text(nickname.firstOrNull()?.toString() ?: "钓",
                color = Color.White, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Bold)
        }
    }
}
