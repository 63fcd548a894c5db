/*
 * Groups advice text with nested spot, tackle, bait and time sections; all properties have
 * defaults, allowing no-argument construction.
 */
package com.belnorex.fishing.data

data class MasterAdvice(
    val suitability: String = "",
    val difficulty: String = "",
    val spotSelection: SpotSelection = SpotSelection(),
    val rigAndTackle: RigAndTackle = RigAndTackle(),
    val baitSuggestion: BaitSuggestion = BaitSuggestion(),
    val technique: String = "",
    val timeSuggestion: TimeSuggestion = TimeSuggestion(),
    val precautions: String = "",
)
