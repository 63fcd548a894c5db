/*
 * Creates a timestamp-named JPEG file in the cache directory and asks the camera launcher to write
 * the photo there. The content URI is stored in tempPhotoUri before launching, so the result
 * handler can read it. The "packageName.fileprovider" authority needs a matching FileProvider
 * registration.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import java.io.File

internal class OpenCameraAction(
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val tempPhotoUri: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() {
        val photoFile = File(context.cacheDir, "catch_${System.currentTimeMillis()}.jpg")
        tempPhotoUri.value = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
        cameraLauncher.launch(tempPhotoUri.value!!)
    }
}
