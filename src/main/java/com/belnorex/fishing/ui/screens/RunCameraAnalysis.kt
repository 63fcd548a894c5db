/*
 * Decodes a picked image off the main thread, analyzes it with weather context, and publishes the
 * outcome through Compose state and PhotoResultStore. The analysis is written to photoResult
 * before camState changes, so UI reacting to RESULT or NOT_RECOGNIZED already sees it. Failures
 * set errorMsg and ERROR, while cancellation is rethrown.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.PhotoAnalysis
import com.belnorex.fishing.data.PhotoResultStore
import com.belnorex.fishing.data.analyzePhotoWithDoubao
import com.belnorex.fishing.data.buildPhotoWeatherContext
import com.belnorex.fishing.ui.components.BitmapSampler
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ends in ERROR, NOT_RECOGNIZED or RESULT unless cancelled; callers observe camState rather than a
 * return value.
 */
suspend fun runCameraAnalysis(
    context: Context, imageUri: Uri,
    camState: MutableState<CamState>,
    errorMsg: MutableState<String>,
    photoResult: MutableState<PhotoAnalysis?>
) {
    try {
        val bitmap = withContext(Dispatchers.IO) {
            // The image is decoded with maxDim 1280 on the IO dispatcher; a null bitmap skips
            // analysis entirely.
            BitmapSampler.decodeSampled(imageUri, maxDim = 1280, context = context)
        }
        if (bitmap == null) {
            errorMsg.value = "无法读取照片"
            camState.value = CamState.ERROR
            return
        }

        val weatherContext = buildPhotoWeatherContext()
        val result = analyzePhotoWithDoubao(bitmap, weatherContext)
        // The result is stored even when no water is recognized, so both states can read it.
        PhotoResultStore.analysis = result
        photoResult.value = result

        // 判断是否成功识别到水体
        if (result.waterType == "无法识别" || result.waterType.isBlank()) {
            // A blank waterType, such as "" or "  ", counts the same as the explicit unrecognized
            // marker.
            camState.value = CamState.NOT_RECOGNIZED
            Toast.makeText(context, "未识别到水域，请重新拍照", Toast.LENGTH_LONG).show()
        } else {
            camState.value = CamState.RESULT
            Toast.makeText(context, "拍照识别分析完成", Toast.LENGTH_SHORT).show()
        }
    } catch (e: CancellationException) {
        // Leaving the screen cancels the analysis; that is passed on, not reported as ERROR.
        throw e
    } catch (e: Exception) {
        // If the exception has no message, a generic failure text is used instead.
        errorMsg.value = e.message ?: "分析失败"
        camState.value = CamState.ERROR
        Toast.makeText(context, "分析失败: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
