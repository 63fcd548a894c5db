/*
 * Exposes a gallery launcher as a plain no-argument callback that opens the system picker limited
 * to images.
 */
package com.belnorex.fishing.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class OpenGalleryForUpload(
    private val galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) : () -> Unit {
    override fun invoke() {
        // The picked Uri, or null if cancelled, arrives in the launcher's own result callback.
        galleryLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }
}
