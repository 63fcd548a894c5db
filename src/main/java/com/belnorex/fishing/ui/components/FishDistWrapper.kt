package com.belnorex.fishing.ui.components

/**
 * File-private data class; equality compares all four fields, including active.
 */
private data class FishDistWrapper(
    val name: String,
    val percentage: Int,
    val biteRate: Int,
    val active: Boolean,
)
