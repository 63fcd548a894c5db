package com.belnorex.fishing.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.io.InputStream

/** 按最长边上限采样解码图片：先只读尺寸，再以 2 的幂 inSampleSize 解码 */
object BitmapSampler {

    /**
     * open is called twice (bounds, then pixels), so it must give a fresh stream each time. The
     * sample size is the smallest power of two that brings the longer side to maxDim or below,
     * e.g. 4000×3000 with maxDim 1600 decodes at 1000×750. Data that is not an image gives null.
     */
    fun decodeSampled(open: () -> InputStream, maxDim: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxDim) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return open().use { BitmapFactory.decodeStream(it, null, opts) }
    }

    /** content:// 或 file:// 图片；解析器给不出流时按空数据处理，返回 null */
    fun decodeSampled(uri: Uri, maxDim: Int, context: Context): Bitmap? =
        decodeSampled({ context.contentResolver.openInputStream(uri) ?: ByteArrayInputStream(ByteArray(0)) }, maxDim)

    /** 本地文件路径 */
    fun decodeSampled(path: String, maxDim: Int): Bitmap? =
        decodeSampled({ FileInputStream(path) }, maxDim)
}
