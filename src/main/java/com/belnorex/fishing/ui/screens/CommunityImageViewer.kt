/*
 * Shows a list of image keys as a swipeable full-screen gallery in a dialog, with a top bar
 * layered over the pager. The pager's current page drives both the counter text and which key the
 * save button hands to ImageSaver, whose boolean result becomes a toast.
 */
package com.belnorex.fishing.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belnorex.fishing.data.ImageSaver
import kotlinx.coroutines.launch

/**
 * 全屏看图：黑底左右滑动翻页，顶部关闭、页码和“保存”（存到相册）。images 是图片存储 key，
 * 从 initialIndex 那张开始；返回键或关闭按钮调 onDismiss。
 */
@Composable
fun CommunityImageViewer(images: List<String>, initialIndex: Int = 0, onDismiss: () -> Unit) {
    // Returns before anything is remembered, because with no images lastIndex is -1 and
    // coerceIn(0, -1) would throw.
    if (images.isEmpty()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Out-of-range start pages are clamped: with 3 images, initialIndex 5 opens page 2 and -1
    // opens page 0.
    val pagerState = rememberPagerState(initialPage = initialIndex.coerceIn(0, images.lastIndex)) { images.size }

    // Turning off the platform default width lets the black Box cover the whole screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    PostImage(images[page], Modifier.fillMaxWidth())
                }
            }
            // Declared after the pager inside the same Box, so the bar draws on top of the images.
            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(start = 8.dp, end = 8.dp, top = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss) { CloseIcon() }
                Text(
                    "${pagerState.currentPage + 1}/${images.size}",
                    color = Color.White, fontSize = 15.sp,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                // The key is read at tap time, before launching, so swiping during a slow save
                // does not change which image is stored; the coroutine runs in this composition's
                // scope.
                TextButton(onClick = {
                    val key = images[pagerState.currentPage]
                    scope.launch {
                        val ok = ImageSaver.saveCommunityImage(context, key)
                        Toast.makeText(context, if (ok) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("保存", color = Color.White, fontSize = 15.sp) }
            }
        }
    }
}
