/*
 * Turns a fishing log into a shareable PNG and also draws the same detail card on screen. shareLog
 * drives the flow. renderShareCardBitmap composes LogDetailContent, with the watermark on, inside
 * a hidden container attached to the activity's decor view and captures it.
 * saveShareBitmapToGallery writes the PNG through MediaStore on the IO dispatcher and returns a
 * content Uri. shareBitmap then opens a chooser that may read that Uri. Rendering touches views
 * directly, so it must start on the main thread. Failures become a 1×1 bitmap, a null Uri or a
 * toast, not exceptions.
 */
package com.belnorex.fishing.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.core.view.drawToBitmap
import com.belnorex.fishing.data.db.CatchItemEntity
import com.belnorex.fishing.data.db.FishingLogEntity
import com.belnorex.fishing.ui.theme.accent
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.cardWhite
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 关键：在屏幕外离屏布局 Composable，再用 drawToBitmap 抓图转 PNG。
// 由 width + scale 给定密度，使最终图片宽度 = widthPx，高度按内容自适应。
suspend fun renderShareCardBitmap(
    context: Context,
    widthPx: Int = 1500,
    cardWidthDp: Float = 300f,
    content: @Composable () -> Unit
): Bitmap = suspendCancellableCoroutine { cont ->
    // 把 Compose 内容挂到 ComposeView 上，放进隐藏的容器里测量、布局后截图。
    val view = ComposeView(context).apply {
        // Compose is given its own density so that one dp maps to widthPx / cardWidthDp pixels.
        // With the defaults, 1500 / 300 = 5 px per dp, so a 300 dp layout fills exactly 1500 px.
        // fontScale is pinned to 1, so text in the image has the same size whatever the device
        // font setting.
        setContent {
            CompositionLocalProvider(
                LocalDensity provides
                        Density(density = widthPx / cardWidthDp, fontScale = 1f)
            ) {
                content()
            }
        }
    }
    // The container is INVISIBLE so it never shows over the current screen while it is attached.
    // Its width is fixed at widthPx and its height wraps, so the image height follows the content.
    val container = FrameLayout(context).apply {
        visibility = View.INVISIBLE
        layoutParams = ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(view, FrameLayout.LayoutParams(widthPx, FrameLayout.LayoutParams.WRAP_CONTENT))
    }
    // 必须先挂进 window，再测量
    val activity = context as? Activity
    // A non-Activity context, or an Activity without a decor ViewGroup, yields null here and takes
    // the fallback branch below.
    val decor = activity?.window?.decorView as? ViewGroup
    // This branch runs when the context is not an Activity or has no window decor; the ComposeView
    // is then measured without being added to any parent. Unattached, it can't compose and the
    // measure throws, so like a failed capture below the caller gets a 1×1 bitmap.
    if (decor == null) {
        // 兜底：没有 window 时直接按 widthPx 测量布局 ComposeView
        val bmp = try {
            view.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            view.drawToBitmap()
        } catch (e: Exception) { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }
        // In this branch the continuation resumes synchronously, so the caller gets its bitmap
        // without waiting for a main-loop turn.
        cont.resume(bmp)
        return@suspendCancellableCoroutine
    }
    // Attaching to the decor view gives the ComposeView a window. addView mutates the view tree,
    // so this line must run on the main thread.
    decor.addView(container)
    // Posting moves the measure and capture to a later main-loop turn, after the addView attach
    // has been handled.
    Handler(Looper.getMainLooper()).post {
        try {
            // Width is EXACTLY widthPx and height is UNSPECIFIED, so the content takes its full
            // natural height. A long log gives a tall image instead of being cut to the screen
            // size.
            container.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            container.layout(0, 0, container.measuredWidth, container.measuredHeight)
            // drawToBitmap makes a bitmap the size of the container's laid-out bounds, which is
            // widthPx by the measured content height.
            val bmp = container.drawToBitmap()
            cont.resume(bmp)
        } catch (e: Exception) {
            // shareLog does not check the size of the result, so after a failed capture it would
            // still save and share this 1×1 image.
            cont.resume(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        } finally {
            // This runs after both success and failure, so the hidden container never stays in the
            // window.
            decor.removeView(container)
        }
    }
}

/**
 * Returns the new image's content Uri, or null if the insert returns null, no output stream opens,
 * or any step throws.
 */
fun saveShareBitmapToGallery(context: Context, bitmap: Bitmap): Uri? {
    return try {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "belnorex_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // The RELATIVE_PATH column exists only from Android Q (API 29). On older versions the
            // row is inserted without it and MediaStore places the file by default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/有鱼")
            }
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return null
        // PNG is lossless, so the quality value 100 has no effect. The result of compress is not
        // checked, so only a null stream makes this return null.
        context.contentResolver.openOutputStream(uri)?.use { os ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)
        } ?: return null
        uri
    } catch (_: Exception) {
        null
    }
}

/**
 * The Uri goes both in EXTRA_STREAM and in ClipData. Together with FLAG_GRANT_READ_URI_PERMISSION,
 * this lets the app picked in the chooser read the image.
 */
fun shareBitmap(context: Context, uri: Uri) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        clipData = ClipData.newUri(context.contentResolver, "有鱼渔获", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "分享渔获"))
}

// 分享钓记：离屏渲染带水印的详情卡片，存入相册后交给系统分享。
suspend fun shareLog(context: Context, log: FishingLogEntity, catches: List<CatchItemEntity>, bitmaps: List<Bitmap>) {
    // Rendering stays on the caller's dispatcher because it adds and measures views. The white
    // background with 16 dp padding gives the PNG a solid card behind the content. Inside 300 dp,
    // that padding leaves 268 dp for LogDetailContent.
    val bitmap = renderShareCardBitmap(context) {
        Column(modifier = Modifier.background(cardWhite).padding(16.dp)) {
            LogDetailContent(log, catches, bitmaps, watermark = true)
        }
    }
    // Only the disk write moves to IO. withContext then returns to the caller's context, where the
    // chooser or the toast is shown.
    val uri = withContext(Dispatchers.IO) { saveShareBitmapToGallery(context, bitmap) }
    if (uri != null) shareBitmap(context, uri)
    else Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show()
}

// 日记详情主体内容：地点/天气/渔获照片/鱼获详情/备注，可选水印与分享入口。
@Composable
fun LogDetailContent(
    log: FishingLogEntity,
    catches: List<CatchItemEntity>,
    photoBitmaps: List<Bitmap> = emptyList(),
    watermark: Boolean = false,
    shareEntry: Boolean = false,
    onShare: (() -> Unit)? = null
) {
    // The weather line is rebuilt only when weatherJson changes. Each number is read as a string
    // and parsed as an Int. JSON 23 becomes "23" and parses, but "23.5" becomes 0. For example,
    // condition Sunny, temp 23, humidity 60, pressure 1012, windLevel 3 and windDir NE give "Sunny
    // 23°    湿度60%    气压1012hPa    风3级NE". Malformed JSON gives "" and the line is hidden.
    val weatherText = remember(log.weatherJson) {
        if (log.weatherJson.isEmpty()) return@remember ""
        try {
            val obj = JSONObject(log.weatherJson)
            val cond = obj.optString("condition", "")
            val temp = obj.optString("temp", "0").toIntOrNull() ?: 0
            val humid = obj.optString("humidity", "0").toIntOrNull() ?: 0
            val press = obj.optString("pressure", "0").toIntOrNull() ?: 0
            val windLv = obj.optString("windLevel", "0").toIntOrNull() ?: 0
            val windDir = obj.optString("windDir", "")
            "${cond}  ${temp}°    湿度${humid}%    气压${press}hPa    风${windLv}级${windDir}"
        } catch (_: Exception) { "" }
    }
    // The date row and the spot row are always drawn. Each later section appears only when its
    // data is non-empty.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.MenuBook, contentDescription = null, modifier = Modifier.size(18.dp), tint = primary)
            Spacer(Modifier.width(8.dp))
            Text("${log.date}  ${log.time}", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.LocationOn, contentDescription = null, modifier = Modifier.size(16.dp), tint = accent)
            Spacer(Modifier.width(6.dp))
            Text(log.spotName, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
        // City and district are joined with no separator. The line is skipped only when both are
        // empty.
        val city = "${log.city}${log.district}"
        if (city.isNotEmpty()) {
            Spacer(Modifier.height(2.dp))
            Text(city, color = textMuted, fontSize = 12.sp)
        }
        if (weatherText.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(weatherText, color = textMuted, fontSize = 11.sp)
        }

        if (photoBitmaps.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Text("渔获照片", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // In the rendered share image the scroll offset starts at 0, so the row is clipped to
            // the card width. At 268 dp of space, one 180 dp photo fits, and only 80 dp of the
            // second shows after the 8 dp gap.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (bmp in photoBitmaps) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .width(180.dp)
                            .height(140.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(borderColor),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }

        if (catches.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Text("鱼获详情", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            for (c in catches) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = primary.copy(alpha = 0.06f)
                ) {
                    Row(
                        modifier = Modifier
                            .padding(12.dp)
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(c.fishName, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Row(verticalAlignment = Alignment.Top) {
                            Text("×${c.count}条", color = primary, fontSize = 13.sp)
                            Spacer(Modifier.width(12.dp))
                            // String.format uses the default locale and rounds to one decimal.
                            // 2.46 shows as "2.5 kg", but a locale with a decimal comma shows "2,5
                            // kg".
                            Text(String.format("%.1f kg", c.weight), color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
            // The totals cover every catch item. For counts 2 and 3 with weights 1.2 and 0.8, the
            // row reads "5条 / 2.0kg".
            val totalCount = catches.sumOf { it.count }
            val totalWeight = catches.sumOf { it.weight }
            Spacer(Modifier.height(4.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = primary.copy(alpha = 0.12f)
            ) {
                Row(
                    modifier = Modifier
                        .padding(12.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("合计", color = primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("$totalCount${"条"} / ${String.format("%.1f", totalWeight)}kg", color = primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        if (log.note.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Text("备注", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = appBackground
            ) {
                Text(log.note, modifier = Modifier.padding(12.dp), color = textSecondary, fontSize = 13.sp)
            }
        }

        // Only shareLog passes watermark = true, so the mark appears in the shared image and not
        // in the on-screen detail.
        if (watermark) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("有鱼AI", color = primary.copy(alpha = 0.75f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // The icon and the text each carry their own clickable, and both call onShare. When
        // onShare is null, tapping either does nothing. shareLog leaves this off, so the rendered
        // image has no share button.
        if (shareEntry) {
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Share,
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .clickable { onShare?.invoke() },
                    tint = primary
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    "分享",
                    modifier = Modifier.clickable { onShare?.invoke() },
                    color = primary,
                    fontSize = 11.sp
                )
            }
        }
    }
}
