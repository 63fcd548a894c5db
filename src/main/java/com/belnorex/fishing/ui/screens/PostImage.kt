/*
 * Shows one image by key. Remembered state is seeded from PostImageCache, and the image is fetched
 * on the IO dispatcher only when the cache misses. The bitmap and the failure flag are both reset
 * when url changes. Which branch is drawn depends on them: the loaded bitmap, a spinner while
 * pending, or the failure text.
 */
package com.belnorex.fishing.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 按存储 key 显示一张帖子/消息图片：先查 PostImageCache，未命中再由 postImageFetch 换地址下载。
 * square 时裁成正方形（九宫格），否则按图片原比例；compact 用于聊天气泡，占位更矮、圆角更小。
 * 加载中显示转圈，失败显示“图片加载失败”。
 */
@Composable
fun PostImage(
    url: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    square: Boolean = false,
    compact: Boolean = false,
) {
    // Seeded from the cache, so a cached image draws on the first frame without a placeholder.
    val bitmap = remember(url) { mutableStateOf<Bitmap?>(PostImageCache.get(url)) }
    val failed = remember(url) { mutableStateOf(false) }
    LaunchedEffect(url) {
        // On a cache hit, nothing is fetched.
        if (bitmap.value != null) return@LaunchedEffect
        // A blank key skips the network and counts as a failure.
        val bmp = if (url.isBlank()) null else withContext(Dispatchers.IO) { postImageFetch(url) }
        bitmap.value = bmp
        failed.value = bmp == null
    }

    val shape = RoundedCornerShape(if (compact) 8.dp else 12.dp)
    // clip comes before clickable, so the tap ripple is clipped to the rounded corners.
    val base = modifier
        .clip(shape)
        .let { if (onClick != null) it.clickable { onClick() } else it }
    val bmp = bitmap.value
    if (bmp != null) {
        // The ratio is width over height, with the height held at 1 or more so a zero height
        // cannot divide by zero. For example, a 1200×800 bitmap gives 1.5.
        val ratio = if (square) 1f else bmp.width.toFloat() / bmp.height.coerceAtLeast(1)
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = "图片",
            modifier = base.aspectRatio(ratio),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Until the image arrives, the box reserves space: a square, or 120dp high when compact,
        // or 200dp high otherwise.
        Box(
            modifier = base
                .then(if (square) Modifier.aspectRatio(1f) else Modifier.height(if (compact) 120.dp else 200.dp))
                .background(borderColor),
            contentAlignment = Alignment.Center,
        ) {
            // failed is set only after a fetch returns null, so the spinner shows until then.
            if (failed.value) {
                Text("图片加载失败", color = textMuted, fontSize = 11.sp)
            } else {
                CircularProgressIndicator(color = primary, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
            }
        }
    }
}
