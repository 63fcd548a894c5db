/*
 * Holds the settings screen's fixed composable pieces in one object, so the screen reads them all
 * from one place. Some properties forward ready-made values under shorter names. The
 * password-change and feedback dialog texts are built here as lambdas that capture nothing. Each
 * lambda is created once, when the object initializes, so every composition gets the same
 * instance. changePasswordCancelLabel has a RowScope receiver, so it fits a button's content slot
 * and is not a plain call.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary

/** 收集 SettingsScreen 中不捕获变量的 composable lambda（Compose 的"单例"机制）。 */
internal object SettingsScreenSingletons {

    /**
     * This property and the ten below only point at the matching SettingsScreen-prefixed value.
     * Changing a target changes what every reader of this object gets.
     */
    internal val backIcon = SettingsScreenBackIcon
    internal val deleteAccountRow = SettingsScreenDeleteAccountRow
    internal val aboutConfirmLabel = SettingsScreenAboutConfirmLabel
    internal val aboutTitle = SettingsScreenAboutTitle
    internal val deleteCancelLabel = SettingsScreenDeleteCancelLabel
    internal val deleteTitle = SettingsScreenDeleteTitle
    internal val deleteMessage = SettingsScreenDeleteMessage
    internal val policyConfirmLabel = SettingsScreenPolicyConfirmLabel
    internal val blacklistTitle = SettingsScreenBlacklistTitle
    internal val blacklistLoading = SettingsScreenBlacklistLoading
    internal val blacklistEmpty = SettingsScreenBlacklistEmpty

    // 修改密码标题 — Text("修改密码", TextPrimary, 17sp, Bold)
    internal val changePasswordTitle: @Composable () -> Unit = {
        Text("修改密码", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }

    // 旧密码标签
    internal val oldPasswordLabel: @Composable () -> Unit = {
        Text("旧密码", fontSize = 14.sp)
    }

    // 新密码标签
    internal val newPasswordLabel: @Composable () -> Unit = {
        Text("新密码（至少6位）", fontSize = 14.sp)
    }

    // 确认新密码标签
    internal val confirmPasswordLabel: @Composable () -> Unit = {
        Text("确认新密码", fontSize = 14.sp)
    }

    // TextButton 内容 — Text("取消", TextMuted)
    internal val changePasswordCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消", color = textMuted)
    }

    // 意见反馈标题 — Text("意见反馈", TextPrimary, 17sp, Bold)
    internal val feedbackTitle: @Composable () -> Unit = {
        Text("意见反馈", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Forwards the prefixed placeholder value, unlike feedbackTitle just above, which is built
     * inside this object.
     */
    internal val feedbackPlaceholder = SettingsScreenFeedbackPlaceholder
}
