/*
 * Provides the white rounded card and two titled variants built on it. SectionCard and
 * IconSectionCard both place a title row and a 12 dp gap inside AppCard. The caller's content then
 * runs in the same padded Column, so it can use ColumnScope modifiers such as weight.
 */
package com.belnorex.fishing.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import com.belnorex.fishing.ui.theme.cardWhite
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textPrimary

/** 白色圆角卡片，内容纵向排列 */
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is chained after the caller's modifier, so every card requests the full
    // available width.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = cardWhite,
        shadowElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(16.dp), content = content)
    }
}

/** 带标题的卡片；标题为空时只画内容 */
@Composable
fun SectionCard(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    AppCard(modifier) {
        // Because the check is isNotBlank, a title made only of spaces also drops the heading and
        // its gap, leaving a plain AppCard.
        if (title.isNotBlank()) {
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
        }
        content()
    }
}

/** 标题前带图标的卡片 */
@Composable
fun IconSectionCard(
    title: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Filled.Info,
    content: @Composable ColumnScope.() -> Unit,
) {
    AppCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null content description marks the icon as decorative; the title text next to it
            // carries the meaning.
            Icon(icon, null, tint = primary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            // Unlike SectionCard, this title row and the gap below it are drawn even when the
            // title is blank.
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        content()
    }
}
