/*
 * Lays out four weather readings side by side in one full-width row: temperature with condition,
 * humidity, pressure with unit, and wind level with direction. Each WeatherBlock gets an icon, a
 * label, a main value and a secondary text, with equal weight so the four split the width evenly.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnorex.fishing.data.Weather

class WeatherRowContent(private val weather: Weather) {
    @Composable
    fun ColumnScope.Content() {
        // Top alignment keeps the blocks' tops level when their heights differ. The 8 dp spacing
        // goes only between neighbours.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            WeatherBlock(
                Icons.Filled.Thermostat, "温度",
                "${weather.temp}℃", weather.condition,
                Modifier.weight(1f)
            )
            WeatherBlock(
                Icons.Filled.WaterDrop, "湿度",
                "${weather.humidity}%", "",
                Modifier.weight(1f)
            )
            // Pressure is shown through toString with no suffix, and "hPa" is passed as the
            // secondary text.
            WeatherBlock(
                Icons.Filled.Speed, "气压",
                weather.pressure.toString(), "hPa",
                Modifier.weight(1f)
            )
            WeatherBlock(
                Icons.Filled.Air, "风力",
                "${weather.windLevel}级", weather.windDir,
                Modifier.weight(1f)
            )
        }


    }
}
