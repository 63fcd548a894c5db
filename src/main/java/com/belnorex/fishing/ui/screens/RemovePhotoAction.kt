/*
 * Binds a photo index to removePhoto, which receives both the URI list and the bitmap map, so one
 * call updates both states.
 */
package com.belnorex.fishing.ui.screens

import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

internal class RemovePhotoAction(
    private val index: Int,
    private val photoUris: MutableState<List<Uri>>,
    private val photoBitmaps: MutableState<Map<Int, Bitmap>>,
) : () -> Unit {
    override fun invoke() {
        removePhoto(photoUris, photoBitmaps, index)
    }
}
