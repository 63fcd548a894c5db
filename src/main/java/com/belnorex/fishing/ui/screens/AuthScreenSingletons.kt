/*
 * Holds fixed pieces of composable content for a phone-number sign-up and login form: heading, field
 * labels, placeholder hints, button captions and a progress spinner shown while a request is
 * pending. Each value is a lambda built once at file load and reused on every recomposition,
 * because none of them reads parameters or state.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnorex.fishing.ui.theme.primary

/**
 * Form heading, bold and in the theme's primary color.
 */
internal val AuthScreenRegisterHeading: @Composable () -> Unit = {
            Text(text = "手机号注册", fontWeight = FontWeight.Bold, color = primary)
    }

/**
 * Field label, styled the same as the password label below so that the two read as a matching
 * pair.
 */
internal val AuthScreenPhoneLabel: @Composable () -> Unit = {
            Text(
                text = "手机号",
                color = primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
    }

/**
 * Placeholder hint for the phone field, using default text styling.
 */
internal val AuthScreenPhonePlaceholder: @Composable () -> Unit = {
            Text(text = "请输入手机号")
    }

internal val AuthScreenPasswordLabel: @Composable () -> Unit = {
            Text(
                text = "密码",
                color = primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
    }

/**
 * Hint text that states a minimum of six characters.
 */
internal val AuthScreenPasswordPlaceholder: @Composable () -> Unit = {
            Text(text = "至少6位字符")
    }

internal val AuthScreenLoginLabel: @Composable () -> Unit = {
            Text(text = "登录")
    }

// Button content shown while a request is in progress
internal val AuthScreenProgress: @Composable RowScope.() -> Unit = {
            CircularProgressIndicator(
                modifier = Modifier.width(20.dp).height(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
    }

internal val AuthScreenRegisterLabel: @Composable () -> Unit = {
            Text(text = "注册")
    }

internal val AuthScreenHaveAccountText: @Composable () -> Unit = {
            Text(text = "已有账号？")
    }
