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
internal val lambda_1: @Composable () -> Unit = {
            Text(text = "手机号注册", fontWeight = FontWeight.Bold, color = primary)
    }

/**
 * Field label, styled the same as the password label below so that the two read as a matching
 * pair.
 */
internal val lambda_2: @Composable () -> Unit = {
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
internal val lambda_3: @Composable () -> Unit = {
            Text(text = "请输入手机号")
    }

internal val lambda_4: @Composable () -> Unit = {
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
internal val lambda_5: @Composable () -> Unit = {
            Text(text = "至少6位字符")
    }

internal val lambda_6: @Composable () -> Unit = {
            Text(text = "登录")
    }

// Button content shown while a request is in progress
internal val lambda_7: @Composable RowScope.() -> Unit = {
            CircularProgressIndicator(
                modifier = Modifier.width(20.dp).height(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
    }

internal val lambda_8: @Composable () -> Unit = {
            Text(text = "注册")
    }

internal val lambda_9: @Composable () -> Unit = {
            Text(text = "已有账号？")
    }
