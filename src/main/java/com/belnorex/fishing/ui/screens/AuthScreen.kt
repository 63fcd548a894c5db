/*
 * Runs a phone-and-password form that switches between login and sign-up through isRegister, and
 * both modes share the phone and password fields. submit() checks the input, sets loading and
 * starts a coroutine. That coroutine calls apiRegister or apiLogin, stores the result with
 * AuthStore.saveLogin and then calls onDone. While loading is true the button is disabled and
 * shows a spinner instead of its caption. The termsTab and showForgot state values control two
 * dialogs, which are drawn after the main column so that they appear above the form.
 */
package com.belnorex.fishing.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.apiLogin
import com.belnorex.fishing.data.apiRegister
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.cardWhite
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary
import kotlinx.coroutines.launch

// 登录 / 注册：手机号 + 密码（注册可填昵称），成功后保存会话并返回
@Composable
fun AuthScreen(onDone: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // The scope belongs to this composition, so a request still running when the screen leaves
    // composition is cancelled along with it.
    val scope = rememberCoroutineScope()
    // Switching modes leaves the phone, password and nickname values as they are, so typed input
    // survives a switch between login and sign-up.
    var isRegister by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // -1 keeps the terms dialog closed; 0 and 1 open it on the agreement or the privacy tab.
    var termsTab by remember { mutableStateOf(-1) }
    // This is kept as a MutableState object instead of a delegated var because the object itself
    // is passed to AuthScreenForgotDismiss.
    val showForgot = remember { mutableStateOf(false) }

    fun submit() {
        // The phone is trimmed; the password is sent exactly as typed.
        val p = phone.trim()
        // The check runs after trimming, so a phone made only of spaces, such as "   ", counts as
        // empty and is rejected. Nothing here checks the phone's format or length.
        if (p.isEmpty()) { Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show(); return }
        // Length counts characters: "12345" is rejected and "123456" passes. There is no upper
        // limit.
        if (password.length < 6) { Toast.makeText(context, "密码至少6位", Toast.LENGTH_SHORT).show(); return }
        // This is set before the coroutine starts, so the next recomposition disables the button
        // and a second tap cannot start a parallel request.
        loading = true
        scope.launch {
            try {
                // The nickname is trimmed and sent only in sign-up mode. A blank nickname is sent
                // as an empty string.
                val result = if (isRegister) apiRegister(p, password, nickname.trim()) else apiLogin(p, password)
                // If saveLogin throws, the catch block shows the error and onDone is never called,
                // so success means both the network call and the save completed.
                AuthStore.saveLogin(context, result)
                Toast.makeText(context, if (isRegister) "注册成功" else "登录成功", Toast.LENGTH_SHORT).show()
                onDone()
            } catch (e: Exception) {
                // The server's own message is shown when it sent one.
                Toast.makeText(context, e.message ?: if (isRegister) "注册失败" else "登录失败", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, on failure and on cancellation, so the button never stays stuck
                // in its spinner state after a request ends.
                loading = false
            }
        }
    }

    Column(Modifier.fillMaxSize().background(appBackground)) {
        ScreenTopBar(null, onBack)

        Surface(
            shape = RoundedCornerShape(20.dp),
            color = cardWhite,
            shadowElevation = 1.dp,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) {
            // The scroll sits inside the card, so when the form is taller than the space left,
            // only the card's content scrolls while the top bar stays fixed.
            Column(
                Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (isRegister) AuthScreenRegisterHeading() else Text("手机号登录", fontWeight = FontWeight.Bold, color = primary)
                AuthScreenPhoneLabel()
                // KeyboardType.Phone only picks the on-screen keyboard layout. Pasted text with
                // other characters is still accepted into phone.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    placeholder = AuthScreenPhonePlaceholder,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth(),
                )
                AuthScreenPasswordLabel()
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    placeholder = AuthScreenPasswordPlaceholder,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The nickname field is shown only in sign-up mode. Its value is kept while
                // hidden, but login never sends it.
                if (isRegister) {
                    OutlinedTextField(
                        value = nickname,
                        onValueChange = { nickname = it },
                        placeholder = { Text("昵称（选填）") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The !loading test in onClick repeats the enabled flag, so a click delivered in
                // the same frame that loading turns true still cannot call submit twice.
                Button(
                    onClick = { if (!loading) submit() },
                    enabled = !loading,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) {
                    // The spinner replaces the caption inside the button, and it keeps the 48 dp
                    // height, so the layout does not jump while a request runs.
                    if (loading) AuthScreenProgress() else if (isRegister) AuthScreenRegisterLabel() else AuthScreenLoginLabel()
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (isRegister) {
                        AuthScreenHaveAccountText()
                        TextButton(onClick = { isRegister = false }, content = { AuthScreenLoginLabel() })
                    } else {
                        Text("还没有账号？", color = textSecondary)
                        TextButton(onClick = { isRegister = true }, content = { AuthScreenRegisterLabel() })
                        Spacer(Modifier.weight(1f))
                        // Only login mode offers the forgot-password link. It sets showForgot, and
                        // the dialog further down then appears.
                        TextButton(onClick = { showForgot.value = true }) { Text("忘记密码？", color = textMuted) }
                    }
                }
                Row {
                    Text("登录即表示同意", color = textMuted, fontSize = 12.sp)
                    // Each link sets termsTab to the index of the tab it should open: 0 for the
                    // agreement and 1 for the privacy policy.
                    Text("《用户协议》", color = primary, fontSize = 12.sp, modifier = Modifier.clickable { termsTab = 0 })
                    Text("和", color = textMuted, fontSize = 12.sp)
                    Text("《隐私政策》", color = primary, fontSize = 12.sp, modifier = Modifier.clickable { termsTab = 1 })
                }
            }
        }
    }

    // TermsDialog opens on the tapped tab. Its dismiss callback sets termsTab back to -1, which
    // removes the dialog on the next recomposition.
    if (termsTab >= 0) TermsDialog(initialTab = termsTab) { termsTab = -1 }

    // No API resets a password, so the dialog only says whom to contact.
    if (showForgot.value) AlertDialog(
        onDismissRequest = AuthScreenForgotDismiss(showForgot),
        confirmButton = { TextButton(onClick = AuthScreenForgotDismiss(showForgot)) { Text("确定", color = primary) } },
        title = { Text("忘记密码", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = { Text("请联系客服重置密码：contact@mail.example", color = textSecondary, fontSize = 13.sp) },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
    )
}
