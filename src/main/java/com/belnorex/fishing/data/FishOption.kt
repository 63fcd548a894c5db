/*
 * Pairs a fish name with a description, both defaulting to empty strings.
 */
package com.belnorex.fishing.data

data class FishOption(
    val name: String = "",
    val description: String = ""
)
