/*
 * Process-wide bitmap cache with every public method synchronized on the object, so totalBytes
 * tracks the summed byteCount of the stored bitmaps.
 */
package com.belnorex.fishing.ui.screens

import android.graphics.Bitmap

// 帖子图片缓存:LinkedHashMap accessOrder=true 按访问顺序排列,
// 总字节数超出预算时从最久未访问的条目开始移除。
object PostImageCache {
    /**
     * 80 MiB, which is 83,886,080 bytes.
     */
    private const val MAX_BYTES = 80L * 1024 * 1024
    private val cache = object : LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        // 不按条目数淘汰,淘汰由 put 中的字节预算负责。
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean = false
    }
    private var totalBytes = 0L

    @Synchronized
    fun get(key: String): Bitmap? = cache[key]

    @Synchronized
    fun put(key: String, bmp: Bitmap) {
        // Replacing a key subtracts the old bitmap first, so it is not counted twice.
        cache.put(key, bmp)?.let { totalBytes -= it.byteCount.toLong() }
        totalBytes += bmp.byteCount.toLong()
        // 字节预算超限时反复移除最久未访问的条目,直到回到预算内或缓存为空。
        while (totalBytes > MAX_BYTES && cache.isNotEmpty()) {
            val firstKey = cache.keys.firstOrNull() ?: break
            val eldest = cache.remove(firstKey) ?: break
            totalBytes -= eldest.byteCount.toLong()
        }
    }

    @Synchronized
    fun clear() {
        cache.clear()
        totalBytes = 0L
    }
}
