/*
 * Shared avatar bitmap store, synchronized, evicting least recently used entries beyond 100.
 */
package com.belnorex.fishing.ui.components

import android.graphics.Bitmap

/**
 * 全局头像缓存，LRU 上限 100 条。
 */
object AvatarCache {
    /**
     * The third argument true orders by access, so each get moves its key to the newest end.
     */
    private val cache = object : LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        // Checked after each put: a 101st entry evicts the eldest, leaving 100.
        override fun removeEldestEntry(eldest: Map.Entry<String, Bitmap>?): Boolean = size > 100
    }

    @Synchronized fun get(key: String): Bitmap? = cache[key]
    @Synchronized fun put(key: String, bmp: Bitmap) { cache[key] = bmp }
}
