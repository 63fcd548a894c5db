/*
 * Holds one species entry of a photo analysis; active defaults to true, the numbers to zero.
 */
package com.belnorex.fishing.data

data class PhotoFishSpecies(
    val name: String = "",
    val percentage: Int = 0,
    val biteRate: Int = 0,
    val active: Boolean = true
)
