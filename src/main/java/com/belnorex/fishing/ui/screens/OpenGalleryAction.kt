package com.belnorex.fishing.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenGalleryAction(
    private val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The MIME filter limits the picker to images; a cancelled pick yields null.
        galleryLauncher.launch("image/*")
    }
}
