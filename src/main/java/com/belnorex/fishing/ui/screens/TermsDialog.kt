/*
 * Shows a full-screen dialog in which the user can switch between two texts from TermsText and
 * then close it. One remembered tab index, set by the tab row, decides which string the scrolling
 * list shows. The close icon, the bottom button and any dismiss request from the dialog all call
 * the same onDismiss, so the caller decides whether the dialog stays on screen.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary

@Composable
fun TermsDialog(initialTab: Int = 0, onDismiss: () -> Unit) {
    // initialTab is read only when this first enters composition, so later changes to the argument
    // do not switch the tab. Index 0 shows USER_AGREEMENT and any other value shows
    // PRIVACY_POLICY.
    var tab by remember { mutableIntStateOf(initialTab) }
    // Turning off the platform default width lets the Surface's fillMaxSize cover the whole window
    // instead of the narrower standard dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color.White) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 44.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title all the width the icon leaves, which pushes the
                    // close button to the right edge.
                    Text("协议条款", Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                    IconButton(onClick = onDismiss, content = { Icon(Icons.Default.Close, null, tint = textPrimary, modifier = Modifier.size(24.dp)) })
                }
                // An empty divider removes the default line under the tabs. Each tab's onClick
                // writes tab, which recomposes and swaps the text below.
                TabRow(
                    tab, containerColor = Color.White, contentColor = primary, divider = {},
                    tabs = {
                        Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("用户协议", fontSize = 14.sp) })
                        Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("隐私政策", fontSize = 14.sp) })
                    }
                )
                val content = if (tab == 0) TermsText.USER_AGREEMENT else TermsText.PRIVACY_POLICY
                // weight(1f) gives the list the space between the tab row and the bottom bar, so
                // the button stays pinned while long text scrolls.
                LazyColumn(
                    Modifier.weight(1f), state = rememberLazyListState(),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
                    content = {
                        item {
                            Text(content, fontSize = 13.sp, lineHeight = 22.sp, color = textSecondary)
                        }
                    }
                )
                // The shadow sets the button bar apart from the text scrolling behind it.
                Surface(color = Color.White, shadowElevation = 8.dp) {
                    // This button only dismisses and records nothing, the same as the close icon.
                    Button(
                        onClick = onDismiss,
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                        shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = primary)
                    ) { Text("我已阅读", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}
