/*
 * Decodes a picked image Uri through BitmapSampler with 1600 as its size argument, for upload.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.belnorex.fishing.ui.components.BitmapSampler

internal fun publishPostBitmap(uri: Uri, context: Context): Bitmap? =
    BitmapSampler.decodeSampled(uri, 1600, context)
