/*
 * Bundles one day's suitability, best periods, best and second-best fish, method list and hook
 * tips.
 */
package com.belnorex.fishing.data

/**
 * Every field has a default, so TimeMachineDay() builds a day from default nested objects.
 */
data class TimeMachineDay(
    val date: String = "",
    val dayLabel: String = "",
    val suitability: SuitabilityData = SuitabilityData(),
    val bestPeriods: BestPeriodsData = BestPeriodsData(),
    val bestFish: FishInfoData = FishInfoData(),
    val secondBestFish: FishInfoData = FishInfoData(),
    val methods: List<MethodInfoData> = emptyList(),
    val hookTips: String = ""
)
