package com.belnorex.fishing.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Implements a no-argument function so an instance can be passed wherever a click callback is
 * expected. O is the launcher's result: Uri? for a single pick, List<Uri> for a multi-pick.
 */
internal class GalleryPickAction<O>(
    private val galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, O>
) : () -> Unit {
    override fun invoke() {
        // Opens the system photo picker restricted to images. The chosen Uri (or Uris), or
        // null/empty on cancel, goes to the launcher's result callback.
        galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
