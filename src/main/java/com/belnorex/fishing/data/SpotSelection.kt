package com.belnorex.fishing.data

/**
 * 钓位选择。
 *
 * @param priority 优先位置
 * @param alternative 备选位置
 * @param depth 水深提示
 */
data class SpotSelection(
    val priority: String = "",
    val alternative: String = "",
    val depth: String = "",
)
