package com.belnorex.fishing.ui.components

/**
 * One species row of PhotoAnalysisContent; equality compares all four fields, including active.
 */
internal data class FishDistWrapper(
    val name: String,
    val percentage: Int,
    val biteRate: Int,
    val active: Boolean,
)
