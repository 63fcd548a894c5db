/*
 * Describes a fishing method with a numeric score and depth text.
 */
package com.belnorex.fishing.data

data class MethodInfoData(
    val name: String = "",
    val description: String = "",
    val score: Double = 0.0,
    val depth: String = "",
)
