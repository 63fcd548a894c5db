/*
 * A catch record with fish name, count and weight, all defaulting to empty or zero.
 */
package com.belnorex.fishing.data

data class FishCatchItem(
    val fishName: String = "",
    val count: Int = 0,
    val weight: Double = 0.0
)
