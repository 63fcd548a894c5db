/*
 * Returns a callback that opens the system picker for an avatar, limited to images only. The
 * picked Uri, or null if nothing is chosen, is delivered to the result handler registered with the
 * launcher.
 */
package com.belnorex.fishing.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun profileScreenPickAvatar(
    avatarLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    avatarUploading: MutableState<Boolean>,
    token: State<String?>,
): () -> Unit {
    return {
        // Taps do nothing while an upload is running or when no token is present.
        if (!avatarUploading.value && token.value != null) {
            avatarLauncher.launch(
                PickVisualMediaRequest(
                    mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly,
                ),
            )
        }
    }
}
