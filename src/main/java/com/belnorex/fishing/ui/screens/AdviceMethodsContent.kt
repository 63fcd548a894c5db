/*
 * Renders each entry of the analysis's methods list as a full-width card with 16 dp rounded
 * corners on the app background, stacked inside the caller's column.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnorex.fishing.data.WeatherAnalysis
import com.belnorex.fishing.ui.theme.AppBackground

class AdviceMethodsContent(private val analysis: WeatherAnalysis) {
    @Composable
    fun ColumnScope.Content() {
        // An empty methods list draws nothing. Every card, including the last, is followed by a 10
        // dp spacer, so the list always ends with trailing space.
        analysis.methods.forEach { method ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = AppBackground) {
                MethodItemContent(method)
            }
            Spacer(Modifier.height(10.dp))
        }
    }

}
