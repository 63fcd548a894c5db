package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.Primary
import com.belnorex.fishing.ui.theme.TextMuted
import com.belnorex.fishing.ui.theme.TextPrimary
import com.belnorex.fishing.ui.theme.TextSecondary

// The capture-free lambdas of SettingsScreen.kt that SettingsScreenSingletons names.

// 顶栏返回图标
internal val SettingsScreenBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White)
}

// 黑名单加载中
internal val SettingsScreenBlacklistLoading: @Composable BoxScope.() -> Unit = {
    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Primary, strokeWidth = 2.dp)
}

// 黑名单为空
internal val SettingsScreenBlacklistEmpty: @Composable BoxScope.() -> Unit = {
    Text("暂无拉黑用户", color = TextMuted, fontSize = 13.sp)
}

// 反馈输入框占位
internal val SettingsScreenFeedbackPlaceholder: @Composable () -> Unit = {
    Text("请输入反馈内容…", fontSize = 12.sp)
}

// 注销账号行
internal val SettingsScreenDeleteAccountRow: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.DeleteForever, null, tint = Color(0xFFE53935), modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(12.dp))
    Text(
        "注销账号", modifier = Modifier.weight(1f),
        color = Color(0xFFE53935), fontSize = 14.5.sp, fontWeight = FontWeight.Medium,
    )
    Icon(Icons.Default.ChevronRight, null, tint = TextMuted, modifier = Modifier.size(18.dp))
}

// 关于我们 — 确定
internal val SettingsScreenAboutConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("确定", color = Primary)
}

// 关于我们标题
internal val SettingsScreenAboutTitle: @Composable () -> Unit = {
    Text("关于我们", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

// 注销确认 — 取消
internal val SettingsScreenDeleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消", color = TextSecondary)
}

// 注销确认标题
internal val SettingsScreenDeleteTitle: @Composable () -> Unit = {
    Text("注销账号", color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 17.sp)
}

// 注销确认正文
internal val SettingsScreenDeleteMessage: @Composable () -> Unit = {
    Text(
        "注销后账号数据将被清除且无法恢复。确认注销吗？",
        color = TextSecondary, fontSize = 13.sp, lineHeight = 20.sp,
    )
}

// 隐私政策 / 用户协议 — 确定
internal val SettingsScreenPolicyConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("确定", color = Primary)
}

// 黑名单标题
internal val SettingsScreenBlacklistTitle: @Composable () -> Unit = {
    Text("黑名单", fontSize = 17.sp, color = TextPrimary, fontWeight = FontWeight.Bold)
}
