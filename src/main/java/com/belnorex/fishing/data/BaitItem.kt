/*
 * Holds one named bait with its integer percentage share, both defaulting empty.
 */
package com.belnorex.fishing.data

data class BaitItem(
    val name: String = "",
    val percentage: Int = 0
)
