/*
 * Top-level Compose colors make up the app palette; Theme.kt maps some of them into Material
 * roles.
 */
package com.belnorex.fishing.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each literal is 0xAARRGGBB, so the leading FF makes every color fully opaque.
 */
val Primary = Color(0xFF2E7D96)
val PrimaryDark = Color(0xFF1F5F73)
val Accent = Color(0xFF3FB5A8)
val AppBackground = Color(0xFFEEF4F6)
val CardWhite = Color(0xFFFFFFFF)
val TextPrimary = Color(0xFF1E2A38)
val TextSecondary = Color(0xFF5B6B78)
val TextMuted = Color(0xFF8A99A6)
val BorderColor = Color(0xFFE2E9ED)
val WarmOrange = Color(0xFFFF9F40)
/**
 * Same value as TextPrimary but a separate constant, so editing one leaves the other unchanged.
 */
val NightBlack = Color(0xFF1E2A38)
val GreenBar = Color(0xFF60A850)
val PieOrange = Color(0xFFFFA500)
val PieBlue = Color(0xFF4A90E2)
val PieGray = Color(0xFFCBD5DB)
/**
 * SuitStart and SuitEnd repeat the Primary and Accent values.
 */
val SuitStart = Color(0xFF2E7D96)
val SuitEnd = Color(0xFF3FB5A8)
