package com.belnorex.fishing.ui.screens

// Maps the hour of the whole matched time to a period-of-day label.
object ValueTimeMapper : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        // Uses the whole match. For example "07:45" gives hour 7, so 早上. An unparsable hour
        // becomes 0, so 清晨.
        val hour = match.value.split(":").firstOrNull()?.toIntOrNull() ?: 0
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
