/*
 * Runs a photo-analysis screen as a state machine on camState. IDLE offers camera or gallery,
 * WAITING_PHOTO covers the time a picker is open, LOADING covers the time analysis runs, and
 * RESULT, NOT_RECOGNIZED or ERROR follow. Both launchers send their photo Uri to analyze(), which
 * sets LOADING and passes runCameraAnalysis the state holders that the later branches read. The
 * camera writes into a cache file whose Uri is kept in tempPhotoUri, because its callback returns
 * only a boolean. The when block picks one body per state, and CamPlaceholder draws the shared
 * icon, title and hint for IDLE, NOT_RECOGNIZED and ERROR.
 */
package com.belnorex.fishing.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.belnorex.fishing.data.PhotoAnalysis
import com.belnorex.fishing.ui.components.PhotoAnalysisContent
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import kotlinx.coroutines.launch
import java.io.File

/**
 * 拍照识水：拍照或从相册选一张水面照片，AI 分析水域类型、鱼种分布、推荐钓法/渔具/饵料。
 * 结果留在 PhotoResultStore；“存为草稿”交给 onSaveDraft（去写日志）。
 */
@Composable
fun CameraScreen(onSaveDraft: () -> Unit) {
    // The context provides the cache directory and package name for the capture file, and it is
    // also handed to the analysis.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val camState = remember { mutableStateOf(CamState.IDLE) }
    val errorMsg = remember { mutableStateOf("") }
    // Read only in the RESULT branch. If it is null there, the analysis content is skipped but the
    // retake and draft buttons still show.
    val photoResult = remember { mutableStateOf<PhotoAnalysis?>(null) }
    // Holds the Uri passed to TakePicture so that the result callback can find the file the camera
    // wrote to.
    val tempPhotoUri = remember { mutableStateOf<Uri?>(null) }

    // Sets LOADING at once, before the coroutine starts, so the spinner branch replaces the
    // buttons on the next frame.
    fun analyze(uri: Uri) {
        camState.value = CamState.LOADING
        scope.launch { runCameraAnalysis(context, uri, camState, errorMsg, photoResult) }
    }

    // 拍照结果写入 tempPhotoUri 指向的缓存文件，回调只告诉成功与否
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = tempPhotoUri.value
        // When the camera is cancelled or fails, success is false and the screen goes back to
        // IDLE, even if the capture was started from the NOT_RECOGNIZED screen. This re-enables
        // the buttons.
        if (success && uri != null) analyze(uri) else camState.value = CamState.IDLE
    }
    // PickVisualMedia returns null when the user backs out without choosing, and that case also
    // goes back to IDLE.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) analyze(uri) else camState.value = CamState.IDLE
    }
    // Each capture gets a new file, named with the current milliseconds, for example
    // water_1700000000000.jpg. The authority string has to match a FileProvider declared in the
    // manifest, or getUriForFile throws. WAITING_PHOTO is set before the launch so the buttons are
    // disabled while the camera is open.
    val openCamera: () -> Unit = {
        val photoFile = File(context.cacheDir, "water_${System.currentTimeMillis()}.jpg")
        tempPhotoUri.value = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
        camState.value = CamState.WAITING_PHOTO
        cameraLauncher.launch(tempPhotoUri.value!!)
    }
    // pickPhoto and uploadPhoto both wrap the same galleryLauncher, so a photo picked through
    // either one arrives in the callback above and goes to analyze.
    val pickPhoto = GalleryPickAction(galleryLauncher)
    val uploadPhoto = OpenGalleryForUpload(galleryLauncher)

    Column(modifier = Modifier.fillMaxSize().background(appBackground)) {
        Text(
            "AI水域分析", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth().background(primary).padding(start = 20.dp, end = 16.dp, top = 56.dp, bottom = 16.dp),
        )
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // The whole body depends on camState alone. Each state change draws a different
            // branch, and the other branches' content leaves composition.
            when (camState.value) {
                // IDLE and WAITING_PHOTO look the same. The only difference is that both buttons
                // are disabled in WAITING_PHOTO, so a second picker cannot be opened while one is
                // already showing.
                CamState.IDLE, CamState.WAITING_PHOTO -> {
                    CamPlaceholder("请先拍照识别", "拍摄河道照片，AI 将分析水域类型、鱼种分布、推荐钓法等信息")
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Button(
                            onClick = openCamera,
                            enabled = camState.value == CamState.IDLE,
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = primary),
                        ) { CameraScreenTakePhotoLabel(this) }
                        // The state is set to WAITING_PHOTO before the picker opens. If the picker
                        // is dismissed, the gallery callback resets it to IDLE.
                        OutlinedButton(
                            onClick = { camState.value = CamState.WAITING_PHOTO; pickPhoto() },
                            enabled = camState.value == CamState.IDLE,
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                            border = BorderStroke(1.dp, primary),
                        ) { CameraScreenChoosePhotoLabel(this) }
                    }
                }
                CamState.LOADING -> {
                    Column(modifier = Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = primary)
                        Spacer(Modifier.height(16.dp))
                        Text("AI正在分析照片...", color = textMuted, fontSize = 14.sp)
                    }
                }
                // The retake and draft buttons show even when photoResult is null.
                CamState.RESULT -> {
                    photoResult.value?.let { PhotoAnalysisContent(photoAnalysis = it) }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(
                            onClick = ResetToIdleFromResult(camState),
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                            border = BorderStroke(1.dp, primary),
                        ) { CameraScreenRetakeLabel(this) }
                        // onSaveDraft is called with no arguments, so this screen passes no
                        // analysis data to it.
                        Button(
                            onClick = onSaveDraft,
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = primary),
                        ) { Text("存为草稿", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                    }
                    Spacer(Modifier.height(24.dp))
                }
                // These buttons have no enabled guard. Both move the state to WAITING_PHOTO right
                // away, which switches to the branch with disabled buttons. openCamera does this
                // inside itself, and the upload button does it before calling uploadPhoto.
                CamState.NOT_RECOGNIZED -> {
                    CamPlaceholder("无法识别水域", "照片中未识别到清晰的水域，请重新拍摄一张包含水面的照片")
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(
                            onClick = openCamera,
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                            border = BorderStroke(1.dp, primary),
                        ) { CameraScreenRetakeIconLabel(this) }
                        Button(
                            onClick = { camState.value = CamState.WAITING_PHOTO; uploadPhoto() },
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = primary),
                        ) { CameraScreenUploadPhotoLabel(this) }
                    }
                }
                // The hint shows errorMsg as it stands. If errorMsg is empty, only the title
                // appears under the icon.
                CamState.ERROR -> {
                    CamPlaceholder("分析失败", errorMsg.value)
                    OutlinedButton(
                        onClick = ResetToIdleFromError(camState),
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, primary),
                    ) { CameraScreenErrorRetakeLabel(this) }
                }
            }
        }
    }
}

/** 相机图标圆 + 标题 + 说明，空闲、无法识别、失败三种状态共用 */
@Composable
private fun CamPlaceholder(title: String, hint: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // RoundedCornerShape(50) means 50 percent corners, so on a 100 dp square the background
        // becomes a circle with a 50 dp radius.
        Box(
            modifier = Modifier.size(100.dp).background(primary.copy(alpha = 0.1f), RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.CameraAlt, null, modifier = Modifier.size(48.dp), tint = primary)
        }
        Spacer(Modifier.height(24.dp))
        Text(title, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Centered text with a 20 sp line height lets a long hint wrap into even lines under the
        // title.
        Text(hint, color = textMuted, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
    }
}
