/*
 * Lays out secondary screens: a primary-colored top bar with a back button and an optional title
 * above the page content. ScreenScaffold fills the screen with the app background and stacks
 * ScreenTopBar over a column that scrolls vertically and receives the caller's content.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.primary

/**
 * 二级页面骨架：主题色标题栏（返回 + 标题），下面是可纵向滚动、四周留 16dp 的内容列。
 * content 里不能再放纵向的 Lazy 列表。
 */
@Composable
fun ScreenScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxSize().background(appBackground)) {
        // The bar sits outside the scrolling column, so it stays fixed while the content scrolls
        // beneath it.
        ScreenTopBar(title, onBack)
        // verticalScroll comes before padding in the chain, so the 16dp padding is inside the
        // scrolled area and scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            content = content,
        )
    }
}

/** 主题色标题栏：返回按钮，有标题时跟在其后。 */
@Composable
fun ScreenTopBar(title: String?, onBack: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(primary)
            .padding(start = 8.dp, end = 16.dp, top = 44.dp, bottom = 12.dp),
    ) {
        // onBack is passed straight through, and the bar itself does no navigation.
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White)
        }
        // A null title leaves only the back button. ScreenScaffold always passes a String, so even
        // an empty title renders a Text.
        if (title != null) Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
