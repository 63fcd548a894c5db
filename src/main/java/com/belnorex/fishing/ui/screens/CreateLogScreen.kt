/*
 * Builds the "write a fishing log" form as one composable whose state lives in remembered
 * MutableState holders. The screen passes these holders, not their values, to helper content
 * blocks and click actions, so those helpers read and write the same state the screen renders.
 * Photos are kept as two parallel structures: a list of URIs and a map from list position to a
 * downscaled bitmap. The camera and gallery callbacks append to both, and removePhoto re-keys the
 * map whenever the list shrinks. A spot-picker dialog fills or clears four spot fields. regeoSpot
 * wraps a callback-style reverse-geocoding call in a coroutine, and persistPhotoUri copies a photo
 * into app storage.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.FishCatchItem
import com.belnorex.fishing.data.LocationHelper
import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.WeatherCache
import com.belnorex.fishing.data.db.AppDatabase
import com.belnorex.fishing.ui.components.AppCard
import com.belnorex.fishing.ui.components.BitmapSampler
import com.belnorex.fishing.ui.theme.cardBorder
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textFaint
import com.belnorex.fishing.ui.theme.textMuted
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume

/** 钓点编号格式：1-3 个字母 + 6 位数字 */
internal val SPOT_NO_PATTERN = Regex("^[A-Za-z]{1,3}\\d{6}$")

/** 写钓记页面 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CreateLogScreen(onBack: () -> Unit, spotId: Long? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both formats use the device default locale and are remembered, so they are built once. Here
    // they only seed the initial date and time strings.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    // The holder is kept next to the delegated var because the holder itself is handed to
    // CreateLogScreenContent and SaveClick, while the date dialog below writes through the
    // delegate. The same holder-plus-delegate pattern is used for the photo, bitmap and dialog
    // flags.
    val dateState = remember { mutableStateOf(dateFormat.format(Date())) }
    var date by dateState
    val time = remember { mutableStateOf(timeFormat.format(Date())) }
    val spotName = remember { mutableStateOf("") }
    // A null value means no spot is chosen. The four spot fields (name, marker, city, district)
    // are always set or cleared together by the spot-id effect and the "清除钓点" button.
    val spotByNo = remember { mutableStateOf<SpotMarkerResponse?>(null) }
    val spotNoCity = remember { mutableStateOf("") }
    val spotNoDistrict = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }

    // Weather snapshot from cache
    val weatherSnapshot = remember {
        // The block runs once, on first composition, so the snapshot keeps the cached weather as
        // it was when the screen opened. It becomes an empty string when the cache holds no
        // weather, while the weather card below re-reads the cache on each recomposition.
        val w = WeatherCache.data?.weather
        if (w != null) {
            JSONObject().apply {
                put("temp", w.temp)
                put("condition", w.condition)
                put("humidity", w.humidity)
                put("pressure", w.pressure)
                put("windLevel", w.windLevel)
                put("windDir", w.windDir)
            }.toString()
        } else ""
    }

    // The bitmap map is keyed by the photo's position in this list. A URI is appended only when
    // its bitmap decoded, so every position starts out with a bitmap.
    val photoUriState = remember { mutableStateOf<List<Uri>>(emptyList()) }
    var photoUris by photoUriState
    // 预压缩照片为 bitmap 缓存，避免卡片内每次 recomposition 解码大图
    val photoBitmapState = remember { mutableStateOf<Map<Int, Bitmap>>(emptyMap()) }
    var photoBitmaps by photoBitmapState
    val isAnalyzing = remember { mutableStateOf(false) }
    val editCatches = remember { mutableStateOf<List<FishCatchItem>>(emptyList()) }

    val db = remember { AppDatabase.getInstance(context) }

    val showSpotPickerState = remember { mutableStateOf(false) }
    var showSpotPicker by showSpotPickerState
    val showDatePickerState = remember { mutableStateOf(false) }
    var showDatePicker by showDatePickerState
    // The camera callback reads this as the URI of the picture just taken. It is handed to
    // OpenCameraAction together with the launcher.
    val tempPhotoUri = remember { mutableStateOf<Uri?>(null) }

    // 从钓点收藏进入时，用收藏的钓点填好钓点
    LaunchedEffect(spotId) {
        // The effect re-runs whenever spotId changes. A null spotId or a lookup returning null
        // leaves every spot field untouched. A saved spot is turned into a SpotMarkerResponse so
        // it looks the same as a spot chosen by number.
        val spot = spotId?.let { db.fishingSpotDao().getSpotById(it) } ?: return@LaunchedEffect
        spotName.value = spot.name
        spotByNo.value = SpotMarkerResponse(lat = spot.latitude, lng = spot.longitude, name = spot.name)
        spotNoCity.value = spot.city
        spotNoDistrict.value = spot.district
    }

    // Camera launcher
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            val uri = tempPhotoUri.value
            if (uri != null) {
                // The size is read before the append, so the map key equals the new URI's
                // position. For example, with two photos present the new one gets key 2. Any
                // decode exception is turned into null, and the photo is then dropped without a
                // message.
                val nextIndex = photoUris.size
                val bitmap = try { BitmapSampler.decodeSampled(uri, 1024, context) } catch (_: Exception) { null }
                if (bitmap != null) {
                    photoUris = photoUris + uri
                    photoBitmaps = photoBitmaps + (nextIndex to bitmap)
                }
            }
        }
    }

    // Gallery launcher
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // The gallery path mirrors the camera path with the same 1024 decode limit. A
            // cancelled pick delivers a null URI and changes nothing.
            val nextIndex = photoUris.size
            val bitmap = try { BitmapSampler.decodeSampled(uri, 1024, context) } catch (_: Exception) { null }
            if (bitmap != null) {
                photoUris = photoUris + uri
                photoBitmaps = photoBitmaps + (nextIndex to bitmap)
            }
        }
    }

    ScreenScaffold(
        title = "写钓记",
        onBack = onBack
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            AppCard {
                // The helper receives the holders, so it can show and change the date, time and
                // spot directly and open either dialog.
                CreateLogScreenContent(dateState, showDatePickerState, time, spotName, showSpotPickerState)
                // Date picker dialog
                if (showDatePicker) {
                    // Date entry is free text. Each keystroke is written straight into the date
                    // without checking its format, and both confirm and dismiss only close the
                    // dialog, keeping whatever was typed.
                    AlertDialog(
                        onDismissRequest = { showDatePicker = false },
                        confirmButton = {
                            TextButton(onClick = { showDatePicker = false }) { Text("确定") }
                        },
                        text = {
                            // Simple date selection via text field
                            var input by remember { mutableStateOf(date) }
                            OutlinedTextField(
                                value = input,
                                onValueChange = { input = it; date = it },
                                label = { Text("日期") },
                                singleLine = true,
                                shape = RoundedCornerShape(10.dp)
                            )
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Weather card
            val weatherData = WeatherCache.data?.weather
            // The weather card is hidden entirely when the cache has no weather.
            if (weatherData != null) {
                AppCard {
                    with(WeatherRowContent(weatherData)) { Content() }
                }
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Photo section
            AppCard {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("照片", fontSize = 12.sp, color = textMuted)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Photos are drawn by position. A missing map entry for a position falls
                        // through to the "图片加载失败" placeholder instead of failing.
                        photoUris.forEachIndexed { index, _ ->
                            Box(modifier = Modifier.size(96.dp)) {
                                // 用 Bitmap 显示——已预解码，避免卡片反复解码
                                val bmp = photoBitmaps[index]
                                if (bmp != null) {
                                    Image(
                                        bitmap = bmp.asImageBitmap(),
                                        contentDescription = "照片 ${index + 1}",
                                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)),
                                        contentScale = ContentScale.Crop
                                    )
                                } else {
                                    Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(cardBorder)) {
                                        Text("图片加载失败", fontSize = 9.sp, color = textFaint, modifier = Modifier.align(Alignment.Center))
                                    }
                                }
                                // The remove action captures the position as it was at this
                                // composition, together with both holders, so it can update the
                                // list and the map together.
                                Text(
                                    text = "×",
                                    fontSize = 16.sp,
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .clip(RoundedCornerShape(9.dp))
                                        .background(Color(0x80000000))
                                        .clickable(onClick = RemovePhotoAction(index, photoUriState, photoBitmapState))
                                        .padding(horizontal = 4.dp, vertical = 0.dp),
                                    color = Color.White
                                )
                            }
                        }
                        Box(
                            modifier = Modifier
                                .size(96.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(cardBorder)
                                .clickable(onClick = OpenGalleryAction(galleryLauncher)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("+", fontSize = 24.sp, color = textFaint)
                        }
                        Box(
                            modifier = Modifier
                                .size(96.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(cardBorder)
                                .clickable(onClick = OpenCameraAction(context, cameraLauncher, tempPhotoUri)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("拍照", fontSize = 14.sp, color = textFaint)
                        }
                    }
                    // 用照片 AI 识别渔获，结果填入下方鱼获详情
                    if (photoBitmaps.isNotEmpty()) {
                        // The button is disabled while isAnalyzing is true, so a second analysis
                        // can't start while one is running. The button only appears once at least
                        // one bitmap exists.
                        TextButton(onClick = AnalyzeCatchesAction(scope, isAnalyzing, context, photoBitmapState, editCatches), enabled = !isAnalyzing.value) {
                            Text(if (isAnalyzing.value) "识别中…" else "AI识别渔获", color = primary)
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            AppCard {
                CatchDetailsContent(editCatches)
            }

            Spacer(modifier = Modifier.height(16.dp))

            AppCard {
                with(NoteFieldContent(note)) { Content() }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Save handler
            Button(
                onClick = SaveClick(context, scope, spotName, db, weatherSnapshot, onBack, photoUriState, spotByNo, spotNoCity, spotNoDistrict, dateState, time, note, editCatches),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary)
            ) {
                Text("保存")
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // ---- Spot picker dialog ----
    if (showSpotPicker) {
        // These states are remembered inside the if, so the input, the verifying flag and the
        // sequence counter start fresh each time the dialog opens.
        val spotNoInput = remember { mutableStateOf("") }
        val verifying = remember { mutableStateOf(false) }
        // 每次输入或验证递增，用于丢弃过期的验证结果
        val verifySeq = remember { mutableIntStateOf(0) }
        AlertDialog(
            onDismissRequest = DismissSpotPicker(verifying, showSpotPickerState),
            confirmButton = {
                TextButton(onClick = DismissSpotPicker(verifying, showSpotPickerState)) { Text("确定") }
            },
            title = { Text("按编号选择钓点") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "输入钓点编号（如 ZJ000001 / U000001，可在钓点卡片查看编号）",
                        fontSize = 12.sp,
                        color = textMuted
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    OutlinedTextField(
                        value = spotNoInput.value,
                        onValueChange = SpotNoInputHandler(spotNoInput, verifySeq, spotByNo, spotNoCity, spotNoDistrict),
                        placeholder = { Text("如 ZJ000001 / U000001") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(
                        onClick = VerifySpotNoAction(context, scope, spotNoInput, verifying, verifySeq, spotName, spotByNo, spotNoCity, spotNoDistrict, showSpotPickerState),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = spotNoInput.value.isNotBlank() && !verifying.value,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primary)
                    ) {
                        VerifyButtonLabel(verifying)(this)
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    TextButton(
                        onClick = LocationDefaultSpotAction(spotName, spotByNo, spotNoCity, spotNoDistrict, showSpotPickerState),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("使用当前位置")
                    }
                    TextButton(
                        onClick = {
                            spotName.value = ""
                            spotByNo.value = null
                            spotNoCity.value = ""
                            spotNoDistrict.value = ""
                            showSpotPicker = false
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("清除钓点")
                    }
                }
            }
        )
    }
}

/** 移除照片 — 同时更新 photoUris 和 photoBitmaps，保持索引同步 */
internal fun removePhoto(uris: MutableState<List<Uri>>, bitmaps: MutableState<Map<Int, Bitmap>>, index: Int) {
    var photoUris by uris
    var photoBitmaps by bitmaps
    // removeAt throws when the index is outside the list. The copy leaves the state untouched
    // until the end.
    val newUris = photoUris.toMutableList()
    newUris.removeAt(index)
    val newBitmaps = LinkedHashMap<Int, Bitmap>()
    newUris.forEachIndexed { newIndex, uri ->
        // bitmap 键是照片在旧列表中的索引，换算成新索引
        val bitmap = photoBitmaps[photoUris.indexOf(uri)]
        if (bitmap != null) {
            newBitmaps[newIndex] = bitmap
        }
    }
    // Both holders are replaced with new objects, which triggers recomposition. They are written
    // one after the other so the list and the map stay in step.
    photoUris = newUris
    photoBitmaps = newBitmaps
}

/** 根据经纬度反查城市/区 */
internal suspend fun regeoSpot(lat: Double, lng: Double): Pair<String, String> {
    // The coroutine stays suspended until the callback fires and then resumes with the city and
    // district. The callback's last two values are ignored. If the callback never fires, only
    // cancellation ends the wait.
    return suspendCancellableCoroutine { cont ->
        LocationHelper.callAmapRegeoApi(lat, lng) { city, district, _, _ ->
            cont.resume(Pair(city, district))
        }
    }
}

/** 持久化照片 URI — 缩放到 1600px 再 JPEG 85% 存盘 */
internal fun persistPhotoUri(context: Context, uri: Uri): String {
    try {
        // Copies go under the app's internal files directory in fishing_photos, which is created
        // on first use.
        val dir = File(context.filesDir, "fishing_photos").apply { if (!exists()) mkdirs() }
        val ts = System.currentTimeMillis()
        // The current millisecond time keeps names apart. For example, a URI whose last segment is
        // 1234 becomes log_<millis>_1234, and a URI without one falls back to photo.jpg.
        val destFile = File(dir, "log_${ts}_${uri.lastPathSegment ?: "photo.jpg"}")
        // 缩放压缩（长边 1600px，JPEG 85%）
        val bmp = BitmapSampler.decodeSampled(uri, 1600, context)
        if (bmp != null) {
            FileOutputStream(destFile).use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }
            // The bitmap exists only inside this function, so it is recycled as soon as it is
            // written.
            bmp.recycle()
        } else {
            // 解码失败回退原始流式复制
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { output -> input.copyTo(output) }
            }
        }
        // On success the result is a file: string pointing at the copy. Any exception jumps past
        // this line, and the original URI string is returned instead.
        return "file:${destFile.absolutePath}"
    } catch (_: Exception) {}
    return uri.toString()
}
