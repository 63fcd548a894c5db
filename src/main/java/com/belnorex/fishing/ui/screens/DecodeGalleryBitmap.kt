/*
 * Decodes a gallery image URI into a bitmap by passing the URI, 1600 and the context to
 * BitmapSampler.decodeSampled.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.belnorex.fishing.ui.components.BitmapSampler

internal suspend fun decodeGalleryBitmap(uri: Uri, context: Context): Bitmap? {
    return BitmapSampler.decodeSampled(uri, 1600, context)
}
