/*
 * Shows the user's saved fishing spots from a database Flow as a list of cards. From the list the
 * user can add a spot with a name and an optional cover photo, delete a spot after confirming,
 * open a detail dialog, or jump to log creation through onCreateLog. SpotScreen holds three pieces
 * of state: the add flag, the spot pending deletion and the selected spot. Each non-empty one
 * draws its own dialog after the main Column. Camera and gallery images are copied into the app's
 * files directory by persistImage before their Uri string reaches onConfirm. SpotCard and
 * AddSpotDialog then decode that copy for display.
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.WeatherCache
import com.belnorex.fishing.data.db.AppDatabase
import com.belnorex.fishing.ui.components.BitmapSampler
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.cardWhite
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream

/**
 * The screen draws its three dialogs after the Column rather than inside it, and shows each one
 * only while its state is set. Clearing that state is the only way a dialog closes.
 */
@Composable
fun SpotScreen(
    onBack: () -> Unit,
    onCreateLog: (spotId: Long) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps the same database handle across recompositions, so getInstance is called only
    // when SpotScreen enters composition.
    val db = remember { AppDatabase.getInstance(context) }
    // Because the initial value is emptyList, the first frame shows the empty placeholder until
    // the Flow emits, even when spots already exist.
    val spots by db.fishingSpotDao().getAllSpots().collectAsState(initial = emptyList())

    var showAddDialog by remember { mutableStateOf(false) }
    // The state holder is kept as an object, not only as a delegate, because ClearDeleteConfirm
    // and DeleteSpotAction receive the holder itself. The delegate on the next line reads and
    // writes that same object, so both stay in step.
    val showDeleteConfirmState = remember { mutableStateOf<com.belnorex.fishing.data.db.FishingSpotEntity?>(null) }
    var showDeleteConfirm by showDeleteConfirmState
    // The entity is captured when the card is tapped and is not looked up again in spots. The
    // detail dialog therefore shows the values the spot had at tap time.
    var selectedSpot by remember { mutableStateOf<com.belnorex.fishing.data.db.FishingSpotEntity?>(null) }

    Column(modifier = Modifier.fillMaxSize().background(appBackground)) {
        // ── 顶栏 ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(primary)
                .padding(start = 12.dp, top = 44.dp, end = 16.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, null,
                modifier = Modifier.size(24.dp).clickable { onBack() }, tint = Color.White
            )
            Spacer(Modifier.width(12.dp))
            Text("钓点收藏", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        // ── 添加按钮 ──
        Button(
            onClick = { showAddDialog = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primary)
        ) {
            Text("添加钓点")
        }

        // ── 列表 ──
        if (spots.isEmpty()) {
            // The Box fills the space below the add button, which centres the placeholder in what
            // is left of the screen rather than in the whole screen.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.Explore,
                        null,
                        modifier = Modifier.size(48.dp),
                        tint = textMuted
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("还没有收藏的钓点", fontSize = 15.sp, color = textMuted)
                    Text("点击上方按钮添加第一个钓点", fontSize = 12.sp, color = textMuted)
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by id keeps each item's identity across Flow emissions, so a remembered
                // cover bitmap inside SpotCard stays with its spot when rows are inserted or
                // removed. LazyColumn throws if two spots share an id.
                items(spots, key = { it.id }) { spot ->
                    SpotCard(
                        entity = spot,
                        onClick = { selectedSpot = spot },
                        onDelete = { showDeleteConfirm = spot },
                        onWriteLog = { onCreateLog(spot.id) }
                    )
                }
                // This empty item has no height, but spacedBy still places a 12dp gap before it,
                // which adds extra space below the last card.
                item { }
            }
        }
    }

    // ── 添加钓点对话框 ──
    if (showAddDialog) {
        // The save is launched and the dialog closes at once, without waiting for it. The new
        // row shows up when the getAllSpots Flow emits again. Location fields are read from
        // LocationStore when confirm is tapped, not when the dialog opened. The launch runs in
        // rememberCoroutineScope, so it is cancelled if SpotScreen leaves composition.
        AddSpotDialog(
            onDismiss = { showAddDialog = false },
            onConfirm = { name, coverUri ->
                scope.launch { saveSpot(db, name, coverUri, context) }
                showAddDialog = false
            }
        )
    }

    // ── 删除确认 ──
    showDeleteConfirm?.let { spot ->
        AlertDialog(
            onDismissRequest = ClearDeleteConfirm(showDeleteConfirmState),
            title = { Text("删除钓点") },
            text = { Text("确定要删除「${spot.name}」吗？") },
            confirmButton = {
                TextButton(onClick = DeleteSpotAction(scope, db, spot, showDeleteConfirmState)) {
                    Text("删除", color = Color.Red)
                }
            },
            dismissButton = {
                TextButton(onClick = ClearDeleteConfirm(showDeleteConfirmState)) {
                    Text("取消", color = textMuted)
                }
            }
        )
    }

    // ── 钓点详情 ──
    selectedSpot?.let { spot ->
        SpotDetailSheet(
            entity = spot,
            onDismiss = { selectedSpot = null },
            onWriteLog = {
                selectedSpot = null
                onCreateLog(spot.id)
            }
        )
    }
}

/**
 * One row per spot: a thumbnail, the name with city and district, and two icon buttons. Tapping
 * the card body calls onClick, while the buttons call their own callbacks.
 */
@Composable
private fun SpotCard(
    entity: com.belnorex.fishing.data.db.FishingSpotEntity,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onWriteLog: () -> Unit
) {
    val context = LocalContext.current
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // 封面缩略图
            val coverBitmap = remember(entity.coverPhotoUri) {
                // An empty coverPhotoUri means the spot has no cover. Otherwise the decode runs
                // inside remember keyed on the Uri string, so it repeats only when that string
                // changes. Any exception, such as a deleted file, gives null and the placeholder
                // icon below.
                if (entity.coverPhotoUri.isNotEmpty()) {
                    try {
                        BitmapSampler.decodeSampled(Uri.parse(entity.coverPhotoUri), 320, context)
                    } catch (_: Exception) { null }
                } else null
            }

            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(borderColor),
                contentAlignment = Alignment.Center
            ) {
                if (coverBitmap != null) {
                    Image(
                        bitmap = coverBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(Icons.Default.Explore, null, modifier = Modifier.size(24.dp), tint = primary)
                }
            }

            Spacer(Modifier.width(12.dp))

            // weight(1f) gives the text column all the width left over, which pushes both icon
            // buttons to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(entity.name, fontSize = 15.sp, color = textPrimary, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                // City and district are joined with no separator. If both are empty, the line is
                // blank.
                Text(
                    "${entity.city}${entity.district}",
                    fontSize = 12.sp, color = textMuted
                )
            }

            // This goes straight to log creation without opening the detail dialog.
            IconButton(onClick = onWriteLog) {
                Icon(Icons.Default.EditNote, "写钓记", tint = primary)
            }

            // This only sets the pending-delete state in SpotScreen. Nothing is removed until the
            // confirm button of the dialog is tapped.
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.DeleteOutline, "删除", tint = textMuted)
            }
        }
    }
}

/**
 * Copies the content at uri into filesDir/spot_covers and returns a file-scheme Uri for the copy.
 * Any exception while creating the directory, opening or copying returns null, and callers then
 * keep their previous cover. The name joins the current millis with the source Uri's hash, for
 * example spot_1700000000000_-4521.jpg. It always ends in .jpg, whatever the source format.
 */
private fun persistImage(ctx: Context, uri: Uri): Uri? {
    return try {
        val dir = File(ctx.filesDir, "spot_covers")
        if (!dir.exists()) {
            // The result of mkdirs is ignored. If the directory cannot be made, FileOutputStream
            // throws and the catch returns null.
            dir.mkdirs()
        }
        val file = File(dir, "spot_${System.currentTimeMillis()}_${uri.hashCode()}.jpg")
        // The nested use calls close both streams even when copyTo throws part way through.
        ctx.contentResolver.openInputStream(uri)?.use { inp ->
            FileOutputStream(file).use { out -> inp.copyTo(out) }
        }
        Uri.fromFile(file)
    } catch (_: Exception) { null }
}

/**
 * Collects a name and an optional cover for a new spot. coverUri always points at a copy made by
 * persistImage, never at the camera or picker Uri. coverBitmap is only the preview. All four
 * values live in remember, so they reset each time the dialog is shown again.
 */
@Composable
private fun AddSpotDialog(
    onDismiss: () -> Unit,
    onConfirm: (String, String?) -> Unit
) {
    val context = LocalContext.current
    var name by remember { mutableStateOf("") }
    var coverUri by remember { mutableStateOf<Uri?>(null) }
    // This holds the camera target Uri from the button tap until the TakePicture callback fires,
    // which is after the camera app returns.
    var pendingPhotoUri by remember { mutableStateOf<Uri?>(null) }
    var coverBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // 相机拍照
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && pendingPhotoUri != null) {
            // Only a successful capture is copied, from the cache Uri to the persisted file Uri
            // that becomes coverUri; a cancelled one leaves the cover as it was.
            val persisted = persistImage(context, pendingPhotoUri!!)
            // If persistImage fails, coverUri and the preview keep their earlier values, so a
            // previous cover is not lost.
            if (persisted != null) {
                coverUri = persisted
                coverBitmap = try { BitmapSampler.decodeSampled(persisted, 320, context) } catch (_: Exception) { null }
            }
        }
    }

    // 相册选图
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The picked content Uri is used only for this copy. The stored cover then points into
            // filesDir rather than at the picker's Uri.
            val persisted = persistImage(context, uri)
            if (persisted != null) {
                coverUri = persisted
                coverBitmap = try { BitmapSampler.decodeSampled(persisted, 320, context) } catch (_: Exception) { null }
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加钓点") },
        text = {
            Column(modifier = Modifier) {
                // 名称输入
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("钓点名称") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                Spacer(Modifier.height(12.dp))

                // 当前定位
                val addr = LocationStore.address.ifEmpty {
                    "${LocationStore.city}${LocationStore.effectiveDistrict} (${"%.4f".format(LocationStore.lat)}, ${"%.4f".format(LocationStore.lng)})"
                }
                // addr prefers LocationStore.address. When that is empty, it shows city and
                // district followed by coordinates rounded to four decimals, so a latitude of
                // 31.230416 appears as 31.2304. String.format uses the default locale, so some
                // locales print a comma as the decimal mark. The values are read when the dialog
                // composes.
                Text(
                    text = "当前定位：$addr",
                    fontSize = 13.sp,
                    color = textMuted
                )

                Spacer(Modifier.height(12.dp))

                // 封面图
                Text("封面图片（可选）", fontSize = 13.sp, color = textSecondary)
                Spacer(Modifier.height(8.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Before launching the camera, pendingPhotoUri is set to the FileProvider Uri
                    // of a cache file. The result callback reads it back with pendingPhotoUri!!
                    // and copies the photo from there. Setting it after launch would leave the
                    // callback nothing to copy.
                    OutlinedButton(
                        onClick = {
                            // 拍照结果先写入临时文件，回调中再复制到私有目录
                            val photoFile = File(context.cacheDir, "spot_photo_${System.currentTimeMillis()}.jpg")
                            val photoUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
                            pendingPhotoUri = photoUri
                            cameraLauncher.launch(photoUri)
                        },
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text("拍照")
                    }
                    OutlinedButton(
                        onClick = { galleryLauncher.launch("image/*") },
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text("相册")
                    }
                }

                // The preview appears only when decoding succeeded. coverUri can still be set
                // while coverBitmap is null, so a spot can be saved with a cover that shows no
                // preview here.
                if (coverBitmap != null) {
                    Spacer(Modifier.height(8.dp))
                    Image(
                        bitmap = coverBitmap!!.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name, coverUri?.toString() ?: "") }, enabled = name.isNotEmpty()) {
                // Save is enabled for any non-empty name, including one made only of spaces. With
                // no cover chosen, onConfirm receives an empty string, not null.
                Text("保存")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", color = textMuted)
            }
        }
    )
}

/**
 * The suitability section reads WeatherCache.analysis, not anything stored on the entity, so every
 * spot shows the same score and best periods. Only the title, city and district come from the spot
 * itself.
 */
@Composable
private fun SpotDetailSheet(
    entity: com.belnorex.fishing.data.db.FishingSpotEntity,
    onDismiss: () -> Unit,
    onWriteLog: () -> Unit
) {
    val analysis = WeatherCache.analysis
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.LocationOn, null, modifier = Modifier.size(20.dp), tint = primary)
                Spacer(Modifier.width(6.dp))
                Text(entity.name, fontWeight = FontWeight.Bold)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.Top) {
                Text("${entity.city}${entity.district}", fontSize = 13.sp, color = textMuted)
                Spacer(Modifier.height(16.dp))
                Text("今日钓鱼适宜度", fontSize = 14.sp, color = textPrimary, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                // A null analysis shows a fixed no-data line in place of the score block.
                if (analysis != null) {
                    val score = analysis.suitability.score
                    val description = analysis.suitability.description
                    // The same colour tints the score text and the background at 10% alpha. The
                    // score Text below calls getScoreColor again with the same score, so both
                    // always match.
                    val scoreColor = getScoreColor(score)
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = scoreColor.copy(alpha = 0.1f)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("$score", fontSize = 20.sp, color = getScoreColor(score), fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                            Text(description, fontSize = 13.sp, color = textPrimary)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "最佳时段：${analysis.bestPeriods.morning} / ${analysis.bestPeriods.evening}",
                        fontSize = 12.sp,
                        color = textMuted
                    )
                } else {
                    Text("暂无当日适宜度数据", fontSize = 13.sp, color = textMuted)
                }
            }
        },
        confirmButton = {
            Row {
                // The onWriteLog given by SpotScreen clears selectedSpot before calling
                // onCreateLog, so this dialog closes as navigation starts.
                TextButton(onClick = onWriteLog) {
                    Text("写钓记")
                }
                TextButton(onClick = onDismiss) {
                    Text("关闭", color = textMuted)
                }
            }
        }
    )
}

/**
 * Thresholds are checked from highest to lowest, so the first match wins: 80 or more is green, 60
 * to 79 is orange, and anything lower, including negative scores, is red. For example, 79 is
 * orange and 80 is green.
 */
private fun getScoreColor(score: Int): Color = when {
    score >= 80 -> Color(0xFF4CAF50)
    score >= 60 -> Color(0xFFFF9800)
    else -> Color(0xFFF44336)
}
