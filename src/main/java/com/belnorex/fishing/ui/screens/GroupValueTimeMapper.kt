package com.belnorex.fishing.ui.screens

// Maps the hour of the first captured time group to a period-of-day label.
object GroupValueTimeMapper : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult): CharSequence {
        // The regex needs capture group 1. For example "14:30" gives hour 14, so 下午. An unparsable
        // hour becomes 0.
        val hour = it.groupValues[1].split(":").firstOrNull()?.toIntOrNull() ?: 0
        return when {
            hour < 6 -> "清晨"
            hour < 9 -> "早上"
            hour < 12 -> "上午"
            hour < 14 -> "中午"
            hour < 17 -> "下午"
            hour < 19 -> "傍晚"
            else -> "晚上"
        }
    }

}
