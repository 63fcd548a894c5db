package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary

/** 天气行里的一格：图标、名称、数值，下面一行补充（为空时不显示） */
@Composable
fun WeatherBlock(icon: ImageVector, label: String, value: String, sub: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = primary)
        Text(label, fontSize = 11.sp, color = textMuted)
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = textPrimary)
        if (sub.isNotEmpty()) Text(sub, fontSize = 10.sp, color = textMuted)
    }
}
