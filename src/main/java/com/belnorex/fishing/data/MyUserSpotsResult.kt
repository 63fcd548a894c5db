/*
 * Bundles spots with total and totalLikes, which are stored separately and not derived from the
 * list.
 */
package com.belnorex.fishing.data

data class MyUserSpotsResult(
    val total: Int = 0,
    val totalLikes: Long = 0L,
    val spots: List<MyUserSpot> = emptyList()
)
