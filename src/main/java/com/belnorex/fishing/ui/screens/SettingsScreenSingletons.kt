package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary

/** 收集 SettingsScreen 中不捕获变量的 composable lambda（Compose 的"单例"机制）。 */
internal object ComposableSingletonsSettingsScreenKt {

    /**
     * lambda_1 and ...Kt1 are the only pair here whose numbers agree.
     */
    internal val lambda_1 = ComposableSingletonsSettingsScreenKt1
    /**
     * Suffixes do not follow the index: lambda_2 to lambda_9 point at the ...Kt11 to ...Kt18
     * names, and lambda_10 and lambda_11 at ...Kt2 and ...Kt3.
     */
    internal val lambda_2 = ComposableSingletonsSettingsScreenKt11
    internal val lambda_3 = ComposableSingletonsSettingsScreenKt12
    internal val lambda_4 = ComposableSingletonsSettingsScreenKt13
    internal val lambda_5 = ComposableSingletonsSettingsScreenKt14
    internal val lambda_6 = ComposableSingletonsSettingsScreenKt15
    internal val lambda_7 = ComposableSingletonsSettingsScreenKt16
    internal val lambda_8 = ComposableSingletonsSettingsScreenKt17
    internal val lambda_9 = ComposableSingletonsSettingsScreenKt18
    internal val lambda_10 = ComposableSingletonsSettingsScreenKt2
    internal val lambda_11 = ComposableSingletonsSettingsScreenKt3

    // lambda_12: 修改密码标题 — Text("修改密码", TextPrimary, 17sp, Bold)
    internal val lambda_12: @Composable () -> Unit = {
        Text("修改密码", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }

    // lambda_13: 旧密码标签
    internal val lambda_13: @Composable () -> Unit = {
        Text("旧密码", fontSize = 14.sp)
    }

    // lambda_14: 新密码标签
    internal val lambda_14: @Composable () -> Unit = {
        Text("新密码（至少6位）", fontSize = 14.sp)
    }

    // lambda_15: 确认新密码标签
    internal val lambda_15: @Composable () -> Unit = {
        Text("确认新密码", fontSize = 14.sp)
    }

    // lambda_16: TextButton 内容 — Text("取消", TextMuted)
    internal val lambda_16: @Composable RowScope.() -> Unit = {
        Text("取消", color = textMuted)
    }

    // lambda_17: 意见反馈标题 — Text("意见反馈", TextPrimary, 17sp, Bold)
    internal val lambda_17: @Composable () -> Unit = {
        Text("意见反馈", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * lambda_18 points at ...Kt10 and comes after the inline lambdas, so find an entry by its
     * right-hand name, not by its position.
     */
    internal val lambda_18 = ComposableSingletonsSettingsScreenKt10
}
