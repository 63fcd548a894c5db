/*
 * Draws the fixed "推荐钓点" label, centered across its full width. It is white when isFirst is true
 * and in the theme accent color otherwise.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.Accent

/**
 * isFirst only switches the text color. Padding, size, weight and alignment stay the same either
 * way, and Content is not tied to a column scope.
 */
class RecommendLabelContent(private val isFirst: Boolean) {
    @Composable
    fun Content() {
        Text(
            "推荐钓点",
            modifier = Modifier
                .padding(vertical = 10.dp)
                .fillMaxWidth(),
            color = if (isFirst) Color.White else Accent,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }

}
