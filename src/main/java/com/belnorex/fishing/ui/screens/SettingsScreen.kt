/*
 * Renders the settings page: a header with a back button, a card of option rows, and a separate
 * account-deletion row pinned to the bottom, each opening a dialog. Login state comes from
 * AuthStore.token. Rows that need an account check it when tapped and, if it is null, show a toast
 * and call onRequireLogin instead of opening anything. Each dialog is driven by one boolean here
 * and disappears when its own callback resets that flag, which also drops whatever the dialog
 * remembered. The password and blocked-list dialogs read the token themselves and call
 * changePassword and fetchBlockedUsers from coroutines tied to their own composition.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.changePassword
import com.belnorex.fishing.data.fetchBlockedUsers
import com.belnorex.fishing.ui.theme.AppBackground
import com.belnorex.fishing.ui.theme.Accent
import com.belnorex.fishing.ui.theme.CardWhite
import com.belnorex.fishing.ui.theme.Primary
import com.belnorex.fishing.ui.theme.TextMuted
import com.belnorex.fishing.ui.theme.TextPrimary
import com.belnorex.fishing.ui.theme.TextSecondary
import kotlinx.coroutines.launch

// 设置页：隐私政策 / 用户协议 / 修改密码 / 意见反馈 /
// 黑名单管理 / 关于我们 / 注销账号
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onRequireLogin: () -> Unit = {},
    onLoggedOut: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State object as well as delegated into token, so the deletion action can be handed
    // the holder and read the token when it runs rather than a value captured during this
    // composition.
    val tokenState = AuthStore.token.collectAsState()
    val token by tokenState

    var showPrivacy by remember { mutableStateOf(false) }
    var showAgreement by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    var showFeedback by remember { mutableStateOf(false) }
    var showBlocked by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    // These two stay as raw MutableState holders because DeleteCancelAction and
    // DeleteAccountAction take the holders themselves; showDeleteConfirm is a delegate over the
    // same holder, so a write through either side changes one shared value.
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    val deletingState = remember { mutableStateOf(false) }
    var showDeleteConfirm by showDeleteConfirmState

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .background(Primary)
                .padding(start = 8.dp, end = 16.dp, top = 44.dp, bottom = 12.dp),
        ) {
            IconButton(onClick = onBack, content = SettingsScreenSingletons.backIcon)
            Text("设置", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        Surface(
            shape = RoundedCornerShape(20.dp),
            color = CardWhite,
            shadowElevation = 1.dp,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) {
            Column {
                // Privacy, agreement and about open without a login; only the three rows between
                // them are gated on the token.
                SettingsRow(Icons.Default.PrivacyTip, "隐私政策", Primary) { showPrivacy = true }
                SettingsRow(Icons.Default.VerifiedUser, "用户协议", Primary) { showAgreement = true }
                SettingsRow(Icons.Default.Lock, "修改密码", TextMuted) {
                    // The token read here comes from the latest recomposition, so a login or
                    // logout that happens elsewhere is seen on the next tap without reopening the
                    // page.
                    if (token == null) {
                        android.widget.Toast.makeText(context, "请先登录", android.widget.Toast.LENGTH_SHORT).show()
                        onRequireLogin()
                    } else showPassword = true
                }
                SettingsRow(Icons.Default.Feedback, "意见反馈", Accent) {
                    if (token == null) {
                        android.widget.Toast.makeText(context, "请先登录", android.widget.Toast.LENGTH_SHORT).show()
                        onRequireLogin()
                    } else showFeedback = true
                }
                SettingsRow(Icons.Default.Block, "黑名单管理", TextMuted) {
                    if (token == null) {
                        android.widget.Toast.makeText(context, "请先登录", android.widget.Toast.LENGTH_SHORT).show()
                        onRequireLogin()
                    } else showBlocked = true
                }
                SettingsRow(Icons.Default.Info, "关于我们", TextMuted) { showAbout = true }
            }
        }

        // The weighted spacer takes all leftover height, which pushes the deletion card to the
        // bottom of the screen, just above the final 24dp gap.
        Spacer(Modifier.weight(1f))

        Surface(
            shape = RoundedCornerShape(20.dp),
            color = CardWhite,
            shadowElevation = 1.dp,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) {
            // When logged out this row still draws and ripples, but a tap does nothing: unlike the
            // gated rows above it shows no toast and does not call onRequireLogin.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { if (token != null) showDeleteConfirm = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                content = SettingsScreenSingletons.deleteAccountRow,
            )
        }
        Spacer(Modifier.height(24.dp))
    }

    // Dialogs sit after the Column and are composed only while their flag is true; closing one
    // removes it from composition and discards its remembered state, so it reopens fresh.
    if (showPrivacy) PolicyDialog("隐私政策", TermsText.PRIVACY_POLICY) { showPrivacy = false }
    if (showAgreement) PolicyDialog("用户协议", TermsText.USER_AGREEMENT) { showAgreement = false }

    // ChangePasswordDialog calls onDone only from its success branch, so this dialog closes only
    // after a successful change; a failure leaves it open with the fields kept.
    if (showPassword) ChangePasswordDialog(
        onDismiss = { showPassword = false },
        onDone = { msg -> android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show(); showPassword = false },
    )
    if (showFeedback) FeedbackDialog(
        onDismiss = { showFeedback = false },
        onDone = { msg -> android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show(); showFeedback = false },
    )
    if (showBlocked) BlockedListDialog { showBlocked = false }

    if (showAbout) AlertDialog(
        onDismissRequest = { showAbout = false },
        confirmButton = { TextButton(onClick = { showAbout = false }, content = SettingsScreenSingletons.aboutConfirmLabel) },
        title = SettingsScreenSingletons.aboutTitle,
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
        text = {
            Column {
                Text("有鱼 AI", color = Primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // getAppVersion never throws here; it falls back to 1.0 when the version cannot be
                // read.
                Text("版本 ${getAppVersion(context)}", color = TextMuted, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                Text(
                    "有鱼是专为钓鱼人打造的水域助手：107 万结构钓点、天气与适宜度分析、AI 拍照识别、钓记与钓友社区。",
                    color = TextSecondary, fontSize = 13.sp, lineHeight = 20.sp,
                )
                Spacer(Modifier.height(12.dp))
                Text("联系邮箱：contact@app.example", color = TextSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                Text(
                    "浙ICP备2026067196号-2A", color = TextMuted, fontSize = 12.sp,
                    modifier = Modifier.clickable {
                        // Tapping the registration line fires an ACTION_VIEW intent for its web
                        // page, which the system routes to an app that can open it.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/")))
                    },
                )
            }
        },
    )

    // Outside taps and the cancel button both go through DeleteCancelAction, which is given
    // deletingState; the confirm button is disabled while deletingState is true, so it cannot
    // start a second deletion while one is running.
    if (showDeleteConfirm) AlertDialog(
        onDismissRequest = DeleteCancelAction(deletingState, showDeleteConfirmState),
        confirmButton = {
            Button(
                enabled = !deletingState.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                // The server call runs first and the session ends (AuthStore.logout) only after it
                // returns, so any screen reached from onLoggedOut already sees a null token. If
                // deleteAccount throws, the confirm dialog stays open, so the user can retry.
                onClick = DeleteAccountAction(scope, tokenState, deletingState, context, onLoggedOut, showDeleteConfirmState),
            ) { DeleteAccountButtonLabel(deletingState) }
        },
        dismissButton = { TextButton(onClick = DeleteCancelAction(deletingState, showDeleteConfirmState), content = SettingsScreenSingletons.deleteCancelLabel) },
        title = SettingsScreenSingletons.deleteTitle,
        text = SettingsScreenSingletons.deleteMessage,
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
    )
}

/**
 * One tappable option row with the icon on the left, the label in the middle and a chevron on the
 * right. clickable comes before padding in the modifier chain, so the whole padded row is the
 * touch target, not just its content.
 */
@Composable
internal fun SettingsRow(icon: ImageVector, text: String, tint: Color, onClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // A null content description marks the icon as decorative, so the label text is what
        // accessibility services read for the row.
        Icon(icon, null, tint = tint, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label all remaining width, which keeps the chevron at the right
        // edge however long or short the label is.
        Text(
            text, modifier = Modifier.weight(1f),
            color = TextPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Medium,
        )
        Icon(Icons.Default.ChevronRight, null, tint = TextMuted, modifier = Modifier.size(18.dp))
    }
}

/**
 * Shows a long block of text that can be closed by its button or by a tap outside, both calling
 * the same onDismiss.
 */
@Composable
private fun PolicyDialog(title: String, content: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = SettingsScreenSingletons.policyConfirmLabel) },
        title = { Text(title, fontSize = 17.sp, color = TextPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(content, color = TextSecondary, fontSize = 12.5.sp, lineHeight = 20.sp)
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
    )
}

@Composable
private fun BlockedListDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tokenState = AuthStore.token.collectAsState()
    val token by tokenState
    // The list lives in a raw MutableState so BlockedUsersListContent receives the holder itself
    // and can replace the list this dialog shows.
    val blockedState = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var blocked by blockedState
    // Starts true so the first frame shows the loading box before the effect has had a chance to
    // run.
    var loading by remember { mutableStateOf(true) }

    // Keyed on Unit, the fetch runs once each time the dialog enters composition; a token change
    // while it stays open does not start another fetch.
    LaunchedEffect(Unit) {
        val t = token ?: return@LaunchedEffect
        loading = true
        // A failed fetch becomes an empty list, and a toast says why.
        blocked = try {
            fetchBlockedUsers(t)
        } catch (e: Exception) {
            android.widget.Toast.makeText(context, e.message ?: "加载失败", android.widget.Toast.LENGTH_SHORT).show()
            emptyList()
        }
        loading = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { CloseTextButtonLabel() } },
        title = SettingsScreenSingletons.blacklistTitle,
        text = {
            Column {
                // Three exclusive views: the loading box, the empty box (which a failed fetch also
                // lands in), or the scrolling list.
                if (loading) {
                    Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center, content = SettingsScreenSingletons.blacklistLoading)
                } else if (blocked.isEmpty()) {
                    Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center, content = SettingsScreenSingletons.blacklistEmpty)
                } else {
                    // The fixed height gives the lazy list a bounded viewport inside the dialog's
                    // column. Longer lists scroll within 220dp. Each unblock also leaves
                    // BlockedUsersStore, and the row goes once the server call succeeds.
                    LazyColumn(Modifier.height(220.dp), content = BlockedUsersListContent(blockedState, scope, tokenState, context))
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
    )
}

/**
 * Fields and the submitting flag are remembered inside the dialog, so each time the parent reopens
 * it the three fields start empty.
 */
@Composable
private fun ChangePasswordDialog(onDismiss: () -> Unit, onDone: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token by AuthStore.token.collectAsState()
    var oldPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var confirmPwd by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }

    // While a request is in flight, outside taps and Cancel are both ignored, so the dialog cannot
    // be closed under a running change.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        confirmButton = {
            Button(
                enabled = oldPwd.isNotBlank() && newPwd.isNotBlank() && !submitting,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Primary),
                onClick = {
                    val t = token ?: return@Button
                    if (newPwd != confirmPwd) {
                        // A null token has already returned silently above. The match is checked
                        // only on submit: new abc with confirm abd shows this toast and sends
                        // nothing. Since the button needs a non-blank new password, a blank
                        // confirm always ends here too.
                        android.widget.Toast.makeText(context, "两次输入的新密码不一致", android.widget.Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    submitting = true
                    scope.launch {
                        // submitting was set before launch, so the button is disabled from the
                        // moment of the tap. A failure toasts the server message, or a fallback if
                        // it has none, and keeps the fields so the user can edit and retry.
                        runCatching { changePassword(t, oldPwd, newPwd) }
                            .onSuccess { onDone("密码已修改") }
                            .onFailure { android.widget.Toast.makeText(context, it.message ?: "修改失败", android.widget.Toast.LENGTH_LONG).show() }
                        // Reset after either outcome; on success onDone has already asked the
                        // parent to close the dialog.
                        submitting = false
                    }
                },
            ) { Text(if (submitting) "提交中…" else "确定") }
        },
        dismissButton = { TextButton(onClick = { if (!submitting) onDismiss() }, content = SettingsScreenSingletons.changePasswordCancelLabel) },
        title = SettingsScreenSingletons.changePasswordTitle,
        text = {
            Column {
                OutlinedTextField(
                    value = oldPwd,
                    onValueChange = { oldPwd = it },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    placeholder = { Text("请输入原密码", fontSize = 12.sp) },
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = newPwd,
                    onValueChange = { newPwd = it },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    placeholder = { Text("请输入新密码", fontSize = 12.sp) },
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = confirmPwd,
                    onValueChange = { confirmPwd = it },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    placeholder = { Text("再次输入新密码", fontSize = 12.sp) },
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
    )
}

/**
 * The typed text and the submitting flag are handed as holders to FeedbackClick and
 * FeedbackDismissAction. This function only reads submitting and never sets it, so any change to
 * that flag has to come through the holder passed along.
 */
@Composable
private fun FeedbackDialog(onDismiss: () -> Unit, onDone: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tokenState = AuthStore.token.collectAsState()
    val contentState = remember { mutableStateOf("") }
    val submittingState = remember { mutableStateOf(false) }
    var content by contentState
    val submitting by submittingState

    AlertDialog(
        onDismissRequest = FeedbackDismissAction(onDismiss, submittingState),
        confirmButton = {
            Button(
                enabled = content.isNotBlank() && !submitting,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Primary),
                onClick = FeedbackClick(context, scope, tokenState, contentState, submittingState, onDone),
            ) { FeedbackButtonText(submittingState)(this) }
        },
        dismissButton = { TextButton(onClick = FeedbackDismissAction(onDismiss, submittingState)) { CancelTextButtonLabel() } },
        title = SettingsScreenSingletons.feedbackTitle,
        text = {
            Column {
                Text("遇到的问题、想加的功能、任何建议都可以告诉我们", color = TextMuted, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // Edits that would exceed 1000 characters are rejected whole rather than trimmed:
                // at 990 characters, pasting 20 would make 1010, so the text stays at 990. Length
                // counts UTF-16 units, so some emoji count as two.
                OutlinedTextField(
                    value = content,
                    onValueChange = { if (it.length <= 1000) content = it },
                    placeholder = SettingsScreenSingletons.feedbackPlaceholder,
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                )
                // The counter shows the same length that the 1000 cap tests, so it reads 1000/1000
                // at most.
                Text(
                    "${content.length}/1000",
                    color = TextMuted,
                    fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.End),
                )
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
    )
}

/**
 * Reads versionName of the app's own package with no flags. A null versionName and any exception
 * from the package manager both give 1.0, so callers always get a string.
 */
private fun getAppVersion(context: Context): String = try {
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
} catch (e: Exception) {
    "1.0"
}
