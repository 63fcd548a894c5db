package com.belnorex.fishing.ui.theme

import androidx.compose.ui.graphics.Color

// The lower-case names the screens import (a file of their own: their JVM getters would clash
// with Color.kt's).
val primary = Primary
val primaryDark = PrimaryDark
val accent = Accent
val appBackground = AppBackground
val cardWhite = CardWhite
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textMuted = TextMuted
val borderColor = BorderColor
val cardBorder = BorderColor
val warmOrange = WarmOrange
val nightBlack = NightBlack
val greenBar = GreenBar
val textHint = Color(0xFFA3B1BC)
val textFaint = Color(0xFFB7C3CC)
