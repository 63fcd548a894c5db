/*
 * Two Compose dialogs: a report form and a small menu that offers report or block. ReportDialog
 * keeps the chosen reason, the optional detail text and a submitting flag in remembered state. On
 * submit it reads the token from AuthStore, calls reportContent in a coroutine, then closes itself
 * and shows a toast with the outcome. While a request is in flight, the dialog can't be dismissed
 * and the submit button is disabled. ReportBlockMenuDialog closes itself before it calls onReport
 * or onBlock, so a caller can open ReportDialog from onReport.
 */
package com.belnorex.fishing.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.reportContent
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * The first entry is the default reason. Order sets the grid: chunked(2) lays these six out as
 * three rows of two, filled left to right.
 */
private val REPORT_REASONS = listOf("违法违规", "色情低俗", "骚扰辱骂", "广告营销", "诈骗信息", "其他")

/**
 * The caller controls visibility. onDismiss fires on cancel, on an outside tap or back press while
 * idle, and after every finished submission, whether it succeeded or failed. With no token, only
 * onRequireLogin runs and the dialog stays open.
 */
@Composable
fun ReportDialog(
    targetType: String,
    targetId: String,
    reportedUserId: String = "",
    snapshot: String = "",
    onRequireLogin: () -> Unit = {},
    onDismiss: () -> Unit,
) {
    // The context is captured during composition so the coroutine can still show the toast after
    // the request ends.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The reason can only be set by tapping a chip, so it is always one of REPORT_REASONS.
    var reason by remember { mutableStateOf(REPORT_REASONS[0]) }
    var detail by remember { mutableStateOf("") }
    // This flag blocks dismissal, disables the submit button and shows the progress row.
    var submitting by remember { mutableStateOf(false) }

    // While submitting is true, back presses and outside taps are ignored, so a running request
    // can't be orphaned by closing the dialog.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        title = {
            Text(
                "举报",
                color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column {
                Text("请选择举报原因：", color = textSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Column {
                    // A list with an odd count would leave a final row of one, which the trailing
                    // Spacer below keeps at half width.
                    REPORT_REASONS.chunked(2).forEach { row ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                            // Each chip has weight 1, so two chips split the row equally. The
                            // selected one gets a light primary tint and bold text.
                            row.forEach { r ->
                                Surface(
                                    modifier = Modifier.weight(1f).padding(end = 6.dp)
                                        .clickable { reason = r },
                                    shape = RoundedCornerShape(10.dp),
                                    color = if (reason == r) primary.copy(alpha = 0.12f) else appBackground,
                                ) {
                                    Text(
                                        r, color = if (reason == r) primary else textPrimary,
                                        fontSize = 12.sp, fontWeight = if (reason == r) FontWeight.SemiBold else FontWeight.Normal,
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
                                    )
                                }
                            }
                            // Keep a lone last reason at half width
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The detail text is free and may stay empty. It is sent exactly as typed, with no
                // trimming or length check.
                OutlinedTextField(
                    value = detail, onValueChange = { detail = it },
                    modifier = Modifier.fillMaxWidth().height(80.dp),
                    placeholder = { Text("补充说明（选填）", fontSize = 13.sp) },
                    shape = RoundedCornerShape(10.dp),
                )
                // This row is visible only between the submit tap and the end of reportContent.
                if (submitting) {
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = primary, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("提交中…", color = textMuted, fontSize = 13.sp)
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val token = AuthStore.token.value ?: run { onRequireLogin(); return@Button }
                    submitting = true
                    scope.launch {
                        // reportedUserId and snapshot are passed through unchanged, including
                        // their empty-string defaults.
                        // reportContent answers nothing on success and throws with the server's
                        // error text (or its own fallback) on failure.
                        val resp = try {
                            // resp becomes the fixed success text when this call returns, or the
                            // exception's message when it throws. A message can be null.
                            reportContent(
                                token, targetType = targetType, targetId = targetId,
                                reportedUserId = reportedUserId, reason = reason, detail = detail,
                                snapshot = snapshot,
                            )
                            "举报已提交，我们会尽快处理"
                        } catch (e: Exception) { e.message }
                        // submitting is reset before onDismiss so the dialog would not stay locked
                        // if the caller keeps it shown. The toast comes after onDismiss with no
                        // suspension in between, so it still appears when the caller removes the
                        // dialog.
                        submitting = false
                        onDismiss()
                        // A failure without a message is shown as the network-error text.
                        Toast.makeText(ctx, resp ?: "网络错误，请重试", Toast.LENGTH_SHORT).show()
                    }
                },
                enabled = !submitting,
                shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = primary),
            ) { Text("提交举报") }
        },
        dismissButton = { TextButton(onClick = { if (!submitting) onDismiss() }) { Text("取消", color = textSecondary) } },
        shape = RoundedCornerShape(20.dp), containerColor = Color.White,
    )
}

/** 举报或屏蔽的选择弹窗 */
@Composable
fun ReportBlockMenuDialog(
    title: String,
    onReport: () -> Unit,
    onBlock: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Each button calls onDismiss first and then its action. An outside tap or back press only
    // calls onDismiss, so neither report nor block is chosen.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
        text = { Text("请选择操作", color = textSecondary, fontSize = 13.sp) },
        confirmButton = {
            Button(
                onClick = { onDismiss(); onReport() },
                shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = primary),
            ) { Text("举报") }
        },
        dismissButton = { TextButton(onClick = { onDismiss(); onBlock() }) { Text("屏蔽", color = Color(0xFFD8654F)) } },
        shape = RoundedCornerShape(20.dp), containerColor = Color.White,
    )
}
