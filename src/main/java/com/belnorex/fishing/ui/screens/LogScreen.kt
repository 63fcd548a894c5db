/*
 * Shows the fishing log list from the app database: a header with the log count, three summary
 * tiles, a lazy list of log cards and a detail dialog for the tapped log. LogScreen collects all
 * logs as state, then a LaunchedEffect fills a shared map of catches per log id. The totals, the
 * cards and the dialog all read that map. Tapping a card stores the log in selectedLog, which
 * opens LogDetailSheet, and dismissing clears it. LogDetailSheet splits the log's photo string,
 * decodes each photo into a bitmap and hands everything to LogDetailContent and shareLog.
 */
package com.belnorex.fishing.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.db.AppDatabase
import com.belnorex.fishing.data.db.CatchItemEntity
import com.belnorex.fishing.data.db.FishingLogEntity
import com.belnorex.fishing.ui.components.BitmapSampler
import com.belnorex.fishing.ui.theme.accent
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.cardWhite
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun LogScreen(
    onCreateLog: () -> Unit = {},
    onManageSpots: () -> Unit = {}
) {
    val context = LocalContext.current
    // remember keeps the getInstance lookup to the first composition rather than repeating it on
    // every recomposition.
    val db = remember { AppDatabase.getInstance(context) }
    // Starts as an empty list, so the empty-state view shows until getAllLogs delivers its first
    // list. Each later list recomposes the screen and restarts the effect below.
    val logList by db.fishingLogDao().getAllLogs().collectAsState(emptyList())

    // Catches per log id, loaded lazily for logs not cached yet
    val catchMap = remember { mutableStateOf<Map<Long, List<CatchItemEntity>>>(emptyMap()) }

    // Holds the log object captured at tap time. A non-null value is what opens the detail dialog
    // at the end of this function.
    var selectedLog by remember { mutableStateOf<FishingLogEntity?>(null) }

    // Restarts whenever logList changes, cancelling the previous run. Only ids missing from
    // catchMap are queried, so an id that has been loaded is not read again while the screen stays
    // composed, and each new log costs one query. Each result replaces the whole map with a new
    // one so that readers of catchMap recompose; editing the map in place would not notify them.
    LaunchedEffect(logList) {
        for (log in logList) {
            if (!catchMap.value.containsKey(log.id)) {
                val catches = db.fishingLogDao().getCatchByLogId(log.id)
                catchMap.value = catchMap.value + (log.id to catches)
            }
        }
    }

    val totalLogs = logList.size
    // Totals add up the cached lists of the logs still listed, so a deleted log's catches drop out.
    // Counts 3 and 2 give 5, and weights 1.25 and 0.5 give 1.75, which shows as "1.8".
    val listedCatches = logList.flatMap { catchMap.value[it.id] ?: emptyList() }
    val totalFish = listedCatches.sumOf { it.count }
    val totalWeight = listedCatches.sumOf { it.weight.toDouble() }

    Column(modifier = Modifier.fillMaxSize().background(appBackground)) {
        // ——— Header ———
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 56.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("我的钓记", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                Spacer(Modifier.width(8.dp))
                Text("${totalLogs}次", fontSize = 13.sp, color = textMuted)
            }
            Row {
                IconButton(onClick = onManageSpots) {
                    LogScreenSingletons.manageSpotsIcon(currentComposer, 0)
                }
                Surface(
                    onClick = onCreateLog, shape = RoundedCornerShape(50), color = primary
                ) { Box(contentAlignment = Alignment.Center) { LogScreenSingletons.createLogIcon(currentComposer, 0) } }
            }
        }

        // With no logs, a placeholder replaces both the stats row and the list, so the tiles are
        // only drawn when there is at least one log.
        if (logList.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.MenuBook, null, modifier = Modifier.size(48.dp), tint = textMuted)
                    Spacer(Modifier.height(12.dp)); Text("还没有钓记记录", fontSize = 15.sp, color = textMuted)
                    Spacer(Modifier.height(4.dp)); Text("点击右下角 + 写第一篇钓记", fontSize = 12.sp, color = textMuted)
                }
            }
        } else {
            // Stats row
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth()) {
                StatCard(value = "$totalLogs", label = "总出钓（次）", modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                StatCard(value = "$totalFish", label = "总渔获（尾）", modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                StatCard(value = String.format("%.1f", totalWeight), label = "总重量（kg）", modifier = Modifier.weight(1f))
            }

            Spacer(Modifier.height(4.dp))

            LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Rows are keyed by log id, so ids must be unique within logList because a lazy
                // list rejects repeated keys. Keying by id also keeps each row's state with its
                // log when rows are added or removed.
                items(logList.size, key = { logList[it].id }) { idx ->
                    val log = logList[idx]
                    // Until the effect has loaded this id, the card gets an empty list and shows
                    // no catch chips.
                    val catches = catchMap.value[log.id] ?: emptyList()
                    // Deletion runs on the IO dispatcher. Nothing here edits logList or catchMap,
                    // so the card goes away only when the list collected from getAllLogs no longer
                    // contains the log.
                    LogCard(log = log, catches = catches,
                        onClick = { selectedLog = log },
                        onDelete = { CoroutineScope(Dispatchers.IO).launch { db.fishingLogDao().deleteLog(log) } })
                }
                // Adds 80dp of empty space after the last card.
                item { Spacer(Modifier.height(80.dp)) }
            }
        }
    }

    // Detail Dialog
    selectedLog?.let { log ->
        val catches = catchMap.value[log.id] ?: emptyList()
        // Catches are read from catchMap on each recomposition, so the dialog fills in if they
        // load after it opens.
        LogDetailSheet(
            log = log, catches = catches,
            onDismiss = { selectedLog = null }
        )
    }
}

/**
 * Draws one summary tile: the value in large primary-colored text over a small muted label. The
 * caller's modifier carries the weight that makes the three tiles share the row equally.
 */
@Composable
private fun StatCard(value: String, label: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = cardWhite, shadowElevation = 1.dp) {
        Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = primary)
            Text(label, fontSize = 11.sp, color = textMuted)
        }
    }
}

/**
 * Draws one log as a card with three parts: date and time with a delete icon, then the spot name
 * with city and district, then one chip per catch. Tapping the card runs onClick, while the delete
 * icon has its own click handler that calls onDelete.
 */
@Composable
private fun LogCard(
    log: FishingLogEntity,
    catches: List<CatchItemEntity>,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(Modifier.padding(16.dp)) {
            // Date + delete
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CalendarMonth, null, modifier = Modifier.size(16.dp), tint = primary)
                    Spacer(Modifier.width(6.dp))
                    // Date and time are joined with a single space.
                    Text(log.date + " " + log.time, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = textPrimary)
                }
                Icon(Icons.Filled.DeleteOutline, "删除", modifier = Modifier.size(18.dp).clickable { onDelete() }, tint = textMuted)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.LocationOn, null, modifier = Modifier.size(16.dp), tint = accent)
                Spacer(Modifier.width(6.dp))
                Text(log.spotName, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = textPrimary)
                Spacer(Modifier.weight(1f))
                // The weighted spacer pushes this text to the right. With fill false, the text
                // shares the leftover width with the spacer and takes at most half of it, then
                // ends in an ellipsis on one line. City and district are concatenated with no
                // separator.
                Text(log.city + log.district, fontSize = 11.sp, color = textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            }
            Spacer(Modifier.height(8.dp))
            // Catch chips
            if (catches.isNotEmpty()) {
                // Catches are stacked vertically, one tinted chip per item, in list order.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    catches.forEach { c ->
                        Surface(color = primary.copy(alpha = 0.1f), shape = RoundedCornerShape(6.dp)) {
                            CatchChip(c)
                        }
                    }
                }
            }
        }
    }
}

/** 卡片里的一条渔获：鱼种、数量、重量 */
@Composable
private fun CatchChip(c: CatchItemEntity) {
    // Count 3 and weight 2 render as ×3条 and 2.0kg after the fish name. The weight is rounded to
    // one decimal, so 1.75 shows as 1.8.
    Text(
        "${c.fishName}  ×${c.count}条  ${String.format("%.1f", c.weight)}kg",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        fontSize = 12.sp, color = textPrimary
    )
}

/**
 * Shows one log in a dialog. It parses the log's photo list, decodes each photo and passes the
 * log, catches and bitmaps to LogDetailContent, whose share action calls shareLog.
 */
@Composable
private fun LogDetailSheet(log: FishingLogEntity, catches: List<CatchItemEntity>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Photos are stored as one comma-separated string. "a,,b" yields ["a", "b"] and a blank string
    // yields no photos. The split is redone only when log.photos changes.
    val photoUris = remember(log.photos) {
        if (log.photos.isBlank()) emptyList()
        else log.photos.split(",").filter { it.isNotBlank() }
    }
    // Decoding runs during composition and is redone only when photoUris changes. Any photo whose
    // decode throws becomes null and is dropped by mapNotNull, so one unreadable photo does not
    // stop the others from showing.
    val bitmaps: List<Bitmap> = remember(photoUris) {
        photoUris.mapNotNull { uriStr ->
            try {
                // Strings starting with "file:" go to the path overload after the prefix is
                // removed. For example, "file:/a/b.jpg" is decoded from "/a/b.jpg". Every other
                // string is parsed as a Uri and decoded through the context.
                if (uriStr.startsWith("file:")) {
                    BitmapSampler.decodeSampled(uriStr.removePrefix("file:"), 1080)
                } else {
                    BitmapSampler.decodeSampled(Uri.parse(uriStr), 1080, context)
                }
            } catch (_: Exception) { null }
        }
    }
    // This scope is tied to the dialog's composition, so a share still running is cancelled when
    // the dialog closes.
    val scope = rememberCoroutineScope()
    // Both the close button and a dismiss request call onDismiss, which clears selectedLog and
    // removes the dialog. The dialog spans 94% of the available width.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxWidth(0.94f),
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 8.dp)
            ) {
                // The share lambda launches shareLog in the dialog's scope with the same catches
                // and decoded bitmaps shown here.
                LogDetailContent(
                    log,
                    catches,
                    bitmaps,
                    false,
                    true,
                    { scope.launch { shareLog(context, log, catches, bitmaps) } }
                )
            }
        }
    )
}
