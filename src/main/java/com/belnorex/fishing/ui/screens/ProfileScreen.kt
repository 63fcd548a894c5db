/*
 * Renders the profile tab. It has a header that shows either a sign-in prompt or the signed-in
 * user's avatar, nickname and phone, then a card of navigation rows, then a logout row while a
 * session exists. Token and user come from AuthStore flows collected as Compose state, so every
 * part that reads them recomposes when they change. A LaunchedEffect keyed on the token refreshes
 * the stored user from the server. Avatar picking, nickname editing, dismissal and logout are
 * built by profileScreen helper functions that receive this screen's state holders, context and
 * coroutine scope.
 */
package com.belnorex.fishing.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.apiGetProfile
import com.belnorex.fishing.ui.components.UserAvatar
import com.belnorex.fishing.ui.theme.accent
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.cardWhite
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import kotlinx.coroutines.launch

// 「我的」页：头像、昵称（可修改）或登录入口；钓记、钓点、我的发布、设置；退出登录
@Composable
fun ProfileScreen(
    onOpenAuth: () -> Unit,
    onOpenLogs: () -> Unit,
    onOpenSpots: () -> Unit,
    onOpenUploads: () -> Unit,
    // Account deletion lives in Settings; nothing on this page calls it.
    onDeleteAccount: () -> Unit = ProfileScreenDeleteAccountNoOp,
    onOpenSettings: () -> Unit = ProfileScreenOpenSettingsNoOp,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null token is treated as signed out, both for the header and for showing the logout card.
    val token = AuthStore.token.collectAsState()
    val user = AuthStore.user.collectAsState()
    // Holds the nickname dialog's text. The open helper receives it along with the user, and the
    // submit helper reads it.
    val nicknameInput = remember { mutableStateOf("") }
    val showNicknameDialog = remember { mutableStateOf(false) }
    // Stays true while an avatar upload runs, and the spinner over the avatar is shown only while
    // it is true. The holder itself is passed to uploadProfileAvatar.
    val avatarUploading = remember { mutableStateOf(false) }
    // The picker returns a null uri when nothing is chosen, and then no upload starts.
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val tk = token.value
        if (uri != null && tk != null) {
            // This is set before launching, so the spinner appears in the same frame the picker
            // closes.
            avatarUploading.value = true
            scope.launch { uploadProfileAvatar(uri, context, tk, avatarUploading) }
        }
    }

    // Refreshes the stored profile from the server whenever a session is present; a failure keeps
    // the stored one.
    LaunchedEffect(token.value) {
        // A null token returns without a request. A new token value restarts the effect and
        // cancels a fetch still running for the old one.
        val tk = token.value ?: return@LaunchedEffect
        try { AuthStore.saveUser(context, apiGetProfile(tk)) } catch (_: Exception) {}
    }

    // The whole page scrolls as one column, including the header.
    Column(Modifier.fillMaxSize().background(appBackground).verticalScroll(rememberScrollState())) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .background(primary)
                .padding(start = 20.dp, end = 20.dp, top = 56.dp, bottom = 28.dp),
        ) {
            // The user is read once into a local so the null check below smart-casts it for the
            // rest of the branch.
            val u = user.value
            // Both values must be present for the signed-in header. A token whose user has not
            // loaded yet still shows the sign-in prompt.
            if (token.value == null || u == null) {
                // Empty avatar key and nickname are passed here, and both the avatar and the text
                // beside it open the auth screen.
                UserAvatar(urlKey = "", nickname = "", size = 64.dp, onClick = onOpenAuth)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.clickable(onClick = onOpenAuth)) {
                    Text("登录 / 注册", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("登录后可上传钓点、发布动态", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                }
            } else {
                Box(contentAlignment = Alignment.Center) {
                    UserAvatar(
                        urlKey = u.avatar, nickname = u.nickname, size = 64.dp,
                        onClick = profileScreenPickAvatar(avatarLauncher, avatarUploading, token),
                    )
                    // The Box centers this spinner over the 64dp avatar while an upload runs.
                    if (avatarUploading.value) CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp)
                }
                Spacer(Modifier.width(16.dp))
                // weight(1f) gives the name column all the width left after the avatar and spacer.
                Column(Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.clickable(onClick = profileScreenOpenNicknameDialog(user, nicknameInput, showNicknameDialog)),
                    ) {
                        // Only an empty nickname falls back to "钓友". A nickname of spaces is shown
                        // as it is.
                        Text(u.nickname.ifEmpty { "钓友" }, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.Default.Edit, "修改昵称", tint = Color.White, modifier = Modifier.size(16.dp))
                    }
                    Text(u.phone, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                }
            }
        }

        Surface(
            shape = RoundedCornerShape(20.dp),
            color = cardWhite,
            shadowElevation = 1.dp,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) {
            Column {
                // The settings row uses onOpenSettings, which defaults to a callback object that
                // does nothing.
                SettingsRow(Icons.Default.Book, "我的钓记", primary, onOpenLogs)
                SettingsRow(Icons.Default.Place, "钓点收藏", accent, onOpenSpots)
                SettingsRow(Icons.Default.CloudUpload, "我的发布", primary, onOpenUploads)
                SettingsRow(Icons.Default.Settings, "设置", textMuted, onOpenSettings)
            }
        }

        // Only the token is checked here, unlike the header. With a token but no user yet, the
        // sign-in prompt and the logout row show together.
        if (token.value != null) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = cardWhite,
                shadowElevation = 1.dp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            ) {
                SettingsRow(Icons.AutoMirrored.Filled.Logout, "退出登录", Color(0xFFE53935)) {
                    // The block that profileScreenLogout builds from the context runs in this
                    // screen's scope.
                    scope.launch(block = profileScreenLogout(context))
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // The dialog sits outside the scrolling column and is shown while the flag is true. Dismissing
    // it and pressing cancel use the same helper.
    if (showNicknameDialog.value) AlertDialog(
        onDismissRequest = profileScreenDismissNicknameDialog(showNicknameDialog),
        confirmButton = {
            TextButton(onClick = profileScreenNicknameSubmit(context, scope, nicknameInput, token, showNicknameDialog)) {
                Text("确定", color = primary)
            }
        },
        dismissButton = {
            TextButton(onClick = profileScreenDismissNicknameDialog(showNicknameDialog)) { Text("取消", color = textMuted) }
        },
        title = { Text("修改昵称", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            OutlinedTextField(
                value = nicknameInput.value,
                onValueChange = profileScreenNicknameChange(nicknameInput),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
    )
}
