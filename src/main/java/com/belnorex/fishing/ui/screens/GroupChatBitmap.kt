/*
 * Decodes the image at a Uri into a Bitmap, or null, through BitmapSampler.decodeSampled with
 * 1600.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.belnorex.fishing.ui.components.BitmapSampler

internal fun decodeRegionBitmap(uri: Uri, context: Context): Bitmap? =
    BitmapSampler.decodeSampled(uri, 1600, context)
