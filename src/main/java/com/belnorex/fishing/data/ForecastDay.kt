/*
 * One forecast day with high and low temperature, weather, humidity, wind, pressure, a today flag
 * and tide entries.
 */
package com.belnorex.fishing.data

data class ForecastDay(
    val day: String,      // 星期
    val date: String,     // 日期
    val high: Int,
    val low: Int,
    val desc: String,     // 天气描述
    val humidity: Int = 0,         // 湿度
    val wind: String = "",         // 风向风力
    val pressure: Int = 0,         // 气压
    val isToday: Boolean = false,
    val tideEntries: List<TideEntry> = emptyList() // 潮汐时段列表
)
