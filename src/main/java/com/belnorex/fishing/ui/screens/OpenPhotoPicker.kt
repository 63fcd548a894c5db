/*
 * Turns a gallery launcher into a no-argument click handler that starts an image-only pick.
 */
package com.belnorex.fishing.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class OpenPhotoPicker(
    private val galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) : () -> Unit {
    override fun invoke() {
        // Nothing is returned here; the selection goes to the callback registered with this
        // launcher.
        galleryLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }
}
