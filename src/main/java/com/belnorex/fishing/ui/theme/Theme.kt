/*
 * BelnorexTheme wraps content in MaterialTheme with a fixed light scheme built from the palette
 * and default Material 3 typography. Composables inside it read these colors through
 * MaterialTheme.
 */
package com.belnorex.fishing.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here, such as tertiary or error, keep lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    secondary = Accent,
    background = AppBackground,
    onBackground = TextPrimary,
    surface = CardWhite,
    onSurface = TextPrimary
)

/**
 * Always applies LightColors, whatever the system dark-mode setting.
 */
@Composable
fun BelnorexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = Typography(),
        content = content
    )
}
