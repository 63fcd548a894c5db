/*
 * Pairs a bait name and integer percent with a Compose drawing color.
 */
package com.belnorex.fishing.data

import androidx.compose.ui.graphics.Color

data class BaitSlice(val name: String, val percent: Int, val color: Color)
