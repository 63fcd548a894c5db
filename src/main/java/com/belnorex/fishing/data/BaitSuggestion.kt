/*
 * Describes a bait suggestion: artificial flag, description text and listed bait shares.
 */
package com.belnorex.fishing.data

data class BaitSuggestion(
    val isArtificial: Boolean = false,
    val description: String = "",
    val baits: List<BaitItem> = emptyList()
)
