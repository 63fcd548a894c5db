/*
 * Pairs local fish options with fishing method options, both empty by default.
 */
package com.belnorex.fishing.data

data class LocalFishMethods(
    val localFish: List<FishOption> = emptyList(),
    val fishingMethods: List<MethodOption> = emptyList()
)
