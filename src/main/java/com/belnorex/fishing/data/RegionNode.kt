/*
 * Holds a named region with its adcode and coordinates; every field has a default value.
 */
package com.belnorex.fishing.data

data class RegionNode(
    val adcode: String = "",
    val name: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0
)
