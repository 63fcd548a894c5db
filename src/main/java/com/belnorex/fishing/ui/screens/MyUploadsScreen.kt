/*
 * Shows the signed-in user's uploaded spots with their upload and like totals, and asks for
 * confirmation before a delete. The AuthStore token and a reload counter key a LaunchedEffect that
 * fetches the list and writes the totals and spots into remembered state, which the header, the
 * cards and the empty text read. Without a token only a login prompt is drawn. MyUploadsCardItem
 * is handed deletingNo, and a non-null value opens a dialog whose confirm action gets the token,
 * the reload counter and the dialog state. StatItem draws one total, and MyUploadCard draws one
 * spot.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.MyUserSpot
import com.belnorex.fishing.data.apiGetMyUserSpots
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.cardWhite
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 我的发布：累计上传钓点数与获赞数，我上传的钓点列表，删除前确认
@Composable
fun MyUploadsScreen(onBack: () -> Unit, onOpenAuth: () -> Unit = MyUploadsScreenNoOp) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means signed out, and a sign-in or sign-out changes this value, which restarts the load
    // below.
    val token = AuthStore.token.collectAsState()
    // These are kept as state holders rather than delegated values, so the remembered header is
    // handed the holders once instead of a snapshot of the numbers.
    val totalState = remember { mutableIntStateOf(0) }
    val totalLikesState = remember { mutableLongStateOf(0L) }
    // Only a successful load replaces this list, so after a failed reload the previous list stays
    // on screen.
    var spots by remember { mutableStateOf<List<MyUserSpot>>(emptyList()) }
    // This shows only through the empty-list text below.
    var loading by remember { mutableStateOf(false) }
    // Bumped after a delete, which reloads the list.
    val loadTrigger = remember { mutableIntStateOf(0) }
    // The spot waiting for delete confirmation; null hides the dialog.
    val deletingNo = remember { mutableStateOf<String?>(null) }
    // While this is true the confirm button is disabled. The same holder also goes to
    // DeleteButtonLabel, ClearDeletingNoAction and DeleteClickAction.
    val deleting = remember { mutableStateOf(false) }
    // The parts are called through invoke: the Compose compiler gives classes with a composable
    // function supertype a bridge that the lazy list's own calls don't reach.
    val header = remember { MyUploadsHeaderItem(totalState, totalLikesState) }
    val deleteLabel = remember { DeleteButtonLabel(deleting) }

    // The effect restarts whenever the token or the reload counter changes, which cancels any load
    // still running.
    LaunchedEffect(token.value, loadTrigger.intValue) {
        // When signed out, the effect returns before loading is set, so nothing is fetched.
        val tk = token.value ?: return@LaunchedEffect
        loading = true
        try {
            val result = apiGetMyUserSpots(tk)
            totalState.intValue = result.total
            totalLikesState.longValue = result.totalLikes
            spots = result.spots
        } catch (e: Exception) {
            // Shows the exception's message, or a fixed fallback text when the message is null.
            android.widget.Toast.makeText(context, e.message ?: "加载失败", android.widget.Toast.LENGTH_SHORT).show()
        } finally {
            // This runs on success, failure and cancellation alike, so the loading text is cleared
            // in every case.
            loading = false
        }
    }

    Column(Modifier.fillMaxSize().background(appBackground)) {
        ScreenTopBar("我的发布", onBack)

        // The token is read directly, so the prompt appears as soon as it turns null, even before
        // the effect has run.
        if (token.value == null) {
            Column(
                Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text("登录后查看我上传的钓点", color = textMuted, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                Button(onClick = onOpenAuth, colors = ButtonDefaults.buttonColors(containerColor = primary)) { Text("去登录") }
            }
            // Skips the list. The delete dialog below sits outside this Column, so it still shows
            // if deletingNo is set.
            return@Column
        }

        // Covers the unchecked casts on the key lookup below.
        @Suppress("UNCHECKED_CAST")
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
        ) {
            // The header is always the first item, even while the list is empty.
            item { header(this) }
            // Keys and content types come from lookups built over the current spots list, so the
            // lazy list can follow rows by key across reloads.
            items(
                count = spots.size,
                key = MyUploadsKeyLookup(MyUploadsSpotKey as (Any?) -> Any?, spots) as (Int) -> Any,
                contentType = MyUploadsContentTypeLookup(MyUploadsNullContentType, spots),
            ) { index -> MyUploadsCardItem(spots, deletingNo)(this, index) }
            // On the first load spots is empty and loading is true, so this shows the loading
            // text. If the load returns no spots, it switches to the empty-state hint.
            if (spots.isEmpty()) item {
                Text(
                    if (loading) "加载中…" else "还没有上传过钓点，去地图上创建一个吧",
                    color = textMuted, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                )
            }
        }
    }

    // Read once, so the dialog text and the delete action use the same spot number during this
    // composition.
    val targetNo = deletingNo.value
    // The Cancel button and a tap outside the dialog both use ClearDeletingNoAction. The confirm
    // button is disabled while deleting is true.
    if (targetNo != null) AlertDialog(
        onDismissRequest = ClearDeletingNoAction(deleting, deletingNo),
        confirmButton = {
            Button(
                onClick = DeleteClickAction(scope, token, deleting, targetNo, context, deletingNo, loadTrigger),
                enabled = !deleting.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
            ) { deleteLabel(this) }
        },
        dismissButton = { TextButton(onClick = ClearDeletingNoAction(deleting, deletingNo)) { CancelButtonLabel() } },
        title = { Text("删除钓点", color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 17.sp) },
        text = { Text("确定删除钓点 $targetNo 吗？删除后无法恢复。", color = textSecondary, fontSize = 13.sp) },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
    )
}

/**
 * One total in the header: icon, the number in bold and its label below.
 */
@Composable
internal fun StatItem(icon: ImageVector, number: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, tint = primary, modifier = Modifier.size(22.dp))
        Spacer(Modifier.height(6.dp))
        Text(number, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(label, color = textMuted, fontSize = 12.sp)
    }
}

/**
 * One uploaded spot: its number, place, method, direction, fish, date and likes, with a delete
 * button that only reports the tap.
 */
@Composable
internal fun MyUploadCard(spot: MyUserSpot, onDelete: () -> Unit = MyUploadCardNoOp) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = cardWhite,
        shadowElevation = 1.dp,
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the number fill the row and pushes the like count to the right
                // edge.
                Text(spot.no, color = primary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Icon(Icons.Filled.ThumbUp, null, tint = textMuted, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text(spot.likes.toString(), color = textSecondary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(6.dp))
            // Blank parts are dropped before joining. For example, province "A", a blank method
            // and direction "B" give "A · B" with no empty separator.
            Text(
                listOf(spot.province, spot.method, spot.direction).filter { it.isNotBlank() }.joinToString(" · "),
                color = textSecondary, fontSize = 13.sp,
            )
            // The fish line is left out entirely when the list is empty.
            if (spot.fish.isNotEmpty()) Text("鱼种：" + spot.fish.joinToString("、"), color = textSecondary, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // createdAt is read as epoch milliseconds. A new formatter is built on each
                // recomposition.
                Text(
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(spot.createdAt)),
                    color = textMuted, fontSize = 12.sp, modifier = Modifier.weight(1f),
                )
                // The button only calls onDelete, and with the default nothing happens.
                TextButton(onClick = onDelete) { Text("删除", color = Color(0xFFE53935), fontSize = 13.sp) }
            }
        }
    }
}
