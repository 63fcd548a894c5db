/*
 * Bundles analysis results; every field has a default, so WeatherAnalysis() builds an empty result
 * whose fields can be replaced through copy.
 */
package com.belnorex.fishing.data

data class WeatherAnalysis(
    val suitability: SuitabilityData = SuitabilityData(),
    val bestPeriods: BestPeriodsData = BestPeriodsData(),
    val todayBestFish: FishInfoData = FishInfoData(),
    val currentBestFish: FishInfoData = FishInfoData(),
    val secondBestFish: FishInfoData = FishInfoData(),
    val methods: List<MethodInfoData> = emptyList(),
    val hookTips: String = ""
)
