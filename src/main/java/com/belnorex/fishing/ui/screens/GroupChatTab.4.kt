package com.belnorex.fishing.ui.screens

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belnorex.fishing.data.GroupMessage
import com.belnorex.fishing.data.RegionNode
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun GroupChatTab(
    group: LocationGroup,
    api: GroupsApi,
    auth: AuthApi,
    nickname: String,
    myUid: String?,
    onBack: () -> Unit,
) {
    // Plain remember keeps these through recomposition only; they reset when the screen is
    // recreated.
    var messages by remember { mutableStateOf<List<GroupMessage>>(emptyList()) }
    var text by remember { mutableStateOf("") }
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    // Remembered so one formatter is reused across recompositions. SimpleDateFormat is not
    // thread-safe, so keep its use on the composition thread.
    val timeFmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.CHINA) }
    val scope = rememberCoroutineScope()

    /** 账户级拉黑名单快照——用它把已拉黑用户的消息从本地列表里剔除。 */
    val blocked by api.blockedUids.collectAsStateWithLifecycle()

    /** 不展示被我拉黑的用户消息；本地回显（myUid == 我自己）不在黑名单里，自然放行。 */
    val visible = messages.filterNot { it.uid in blocked }

    fun send() {
        // Whitespace-only input sends nothing. The trimmed copy is what goes out, so "  hi " sends
        // "hi".
        val c = text.trim(); if (c.isEmpty()) return
        // The send runs in the background and any exception from sendMessage is caught and
        // dropped. The box is cleared on the next line without waiting for the result.
        scope.launch { runCatching { api.sendMessage(group.id, nickname, c) } }
        text = ""
    }
    fun sendImage() {
        // With no image picked, nothing is sent.
        val uri = imageUri ?: return
        // Failures are swallowed here too. imageUri is not reset after launching.
        scope.launch { runCatching { api.sendImage(group.id, nickname, uri) } }
    }
}

// State setters used by the group chat screen and the region picker.
private fun setChatText(state: MutableState<String>, s: String) { state.value = s }
private fun setChatText2(state: MutableState<String>, s: String) { state.value = s }
internal fun setChatIndex(state: MutableIntState, i: Int) { state.intValue = i }
internal fun setChatMessages(state: MutableState<List<GroupMessage>>, list: List<GroupMessage>) { state.value = list }
internal fun setChatTarget(state: MutableState<ReportBlockTarget?>, target: ReportBlockTarget?) { state.value = target }
private fun setChatTarget2(state: MutableState<ReportBlockTarget?>, target: ReportBlockTarget?) { state.value = target }
private fun readChatBlockedSet(state: State<Set<String>>): Set<String> = state.value
internal fun setChatText3(state: MutableState<String>, s: String) { state.value = s }
private fun setChatImage(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }
internal fun setChatText4(state: MutableState<String>, s: String) { state.value = s }
private fun setRegionList(state: MutableState<List<RegionNode>>, list: List<RegionNode>) { state.value = list }
internal fun setRegionList2(state: MutableState<List<RegionNode>>, list: List<RegionNode>) { state.value = list }
internal fun setRegionList3(state: MutableState<List<RegionNode>>, list: List<RegionNode>) { state.value = list }
internal fun setRegionIndex(state: MutableIntState, i: Int) { state.intValue = i }
internal fun setRegionText(state: MutableState<String>, s: String) { state.value = s }
internal fun setRegionText2(state: MutableState<String>, s: String) { state.value = s }

/** Level 0 shows provinces, level 1 cities, any other level districts. */
private fun currentList(level: Int, provinces: List<RegionNode>, cities: List<RegionNode>, districts: List<RegionNode>) = when (level) {
    // Negative levels and levels above 1 both fall through to districts.
    0 -> provinces; 1 -> cities; else -> districts
}
