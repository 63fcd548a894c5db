/*
 * Runs the chat, post-detail and regional group-chat screens against TestServer with several
 * freshly registered users, seeding messages and posts through the data-layer API functions and
 * then checking what each screen shows. This rule keeps Compose's default effect dispatcher, so
 * Toasts go through the AnyThreadToast shadow declared on the class. The stores and sockets are
 * process-wide objects: every test starts the server first, and the After method resets the login,
 * the block list, the saved region and the group socket. One test also opens its own OkHttp
 * WebSocket to the group-chat endpoint, where it acts as a second member of the region.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.belnorex.fishing.TestServer
import com.belnorex.fishing.data.AuthResult
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.BlockedUsersStore
import com.belnorex.fishing.data.GroupChatPrefs
import com.belnorex.fishing.data.GroupChatSocket
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotNavigation
import com.belnorex.fishing.data.addCommunityComment
import com.belnorex.fishing.data.apiRegister
import com.belnorex.fishing.data.fetchBlockedUsers
import com.belnorex.fishing.data.fetchChatMessages
import com.belnorex.fishing.data.publishPost
import com.belnorex.fishing.data.sendChatMessage
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// No class-wide size qualifier: with one, a dialog holding a text field never gets idle
// (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class ChatScreensTest {
    /**
     * No dispatcher is passed, unlike the other screen tests, so a Toast made after an IO call can
     * land on a pool thread; the AnyThreadToast shadow gives that thread a Looper.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * The application context that the stores use for their DataStores and that tests use for
     * their cache files.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Every test calls the API or opens the screens against this server, so it must be running
     * first.
     */
    @Before fun server() = TestServer.start()

    // The app's stores and sockets are objects shared by the whole run: each test leaves them as it
    // found them (logged out, nobody blocked, no region kept, sockets closed, so a late close
    // callback of this test's socket cannot close the next test's).
    @After fun leaveAsFound() = runBlocking {
        AuthStore.logout(context) // closes ChatSocket too
        BlockedUsersStore.clear(context)
        GroupChatPrefs.saveLastRegion(context, "", "")
        GroupChatSocket.close()
    }

    /**
     * A fresh eleven-digit number starting with 139 on each call, so every user a test needs is a
     * new account with the given nickname.
     */
    private fun register(nick: String): AuthResult =
        runBlocking { apiRegister("139" + (10_000_000..99_999_999).random(), "secret1", nick) }

    /**
     * Blocks until the login is stored, so a screen composed next starts as this user.
     */
    private fun loginAs(r: AuthResult) = runBlocking { AuthStore.saveLogin(context, r) }

    /**
     * Exact-text match that returns false instead of failing when nothing matches, so it can be
     * polled and negated.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Shared ten-second poll for all the waits in this class.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(timeoutMillis = 10_000) { what() }

    @Test
    @Config(qualifiers = "w400dp-h900dp") // room for the post and its comments
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real glyph widths, for the tap on the spot number
    fun postDetailShowsCommentsTakesALikeAndAComment() {
        // The author of the post.
        val author = register("老王")
        // A second user who reads the post.
        val reader = register("小李")
        // Publishes a text that holds a spot number and no images.
        val post = runBlocking { publishPost(author.token, "钓点AB123456", emptyList()) }
        // Two comments from two different users make the count read 评论 2.
        runBlocking {
            addCommunityComment(author.token, post.id, "昨晚上了三条")
            addCommunityComment(reader.token, post.id, "用的什么饵")
        }
        // Logged in as the reader, so the like and the comment below count as the reader's.
        loginAs(reader)
        rule.setContent {
            // Spot-link taps are routed into SpotNavigation, and the test reads the number back at
            // the end.
            PostDetailScreen(post.id, onBack = {}, onSpotLinkClick = { SpotNavigation.startSpotNo(it) })
        }
        // The comment count shows once the post detail has loaded.
        waitFor { shown("评论 2") }
        // Both seeded comments must be listed.
        assertTrue(shown("昨晚上了三条") && shown("用的什么饵"))

        // Likes the post as the reader.
        rule.onNodeWithText("点赞").performClick()
        // Both the count and the label must change after the like.
        waitFor { shown("赞 1") && shown("已赞") }

        // Types a new comment.
        rule.onNodeWithText("写评论...").performTextInput("蚯蚓就行")
        // Sends the comment.
        rule.onNodeWithText("发送").performClick()
        // The new comment must appear and the count must rise to three.
        waitFor { shown("蚯蚓就行") && shown("评论 3") }

        // a tap on the number: a point of the laid-out text whose offset falls in it
        val text = rule.onNodeWithText("钓点AB123456")
        // GetTextLayoutResult appends the text's layout to this list.
        val layout = ArrayList<TextLayoutResult>()
        text.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        // y is halfway down the laid-out text.
        val y = layout[0].size.height / 2f
        // Scans x in quarter-pixel steps across the width and keeps the first point whose
        // character offset is between 2 and 9; in 钓点AB123456 the offsets 0 and 1 are 钓点 and
        // offsets 2 to 9 are AB123456.
        val x = (0..layout[0].size.width * 4).map { it / 4f }.first { layout[0].getOffsetForPosition(Offset(it, y)) in 2..9 }
        // Taps at that point, which lies inside the spot number.
        text.performTouchInput { click(Offset(x, y)) }
        // The link handler must receive the bare number, without the 钓点 prefix.
        assertEquals("AB123456", SpotNavigation.consumeSpotNo())
    }

    /**
     * Reports a message through its long-press menu, then blocks the sender, and checks the effect
     * on screen and on the server.
     */
    @Test
    fun reportAMessageThenBlockThePeer() {
        val me = register("我")
        val spammer = register("广告号")
        // The message is already on the server when the screen opens.
        runBlocking { sendChatMessage(spammer.token, me.user.id, "加微信领鱼竿") }
        loginAs(me)
        rule.setContent { ChatScreen(spammer.user.id, "广告号", onBack = {}) }
        // Waits for the seeded message to load.
        waitFor { shown("加微信领鱼竿") }

        // A long press on the bubble opens its actions.
        rule.onNodeWithText("加微信领鱼竿").performTouchInput { longClick() }
        // Chooses to report the message.
        rule.onNodeWithText("举报").performClick()
        // Picks a reason for the report.
        rule.onNodeWithText("广告营销").performClick()
        // Submits the report.
        rule.onNodeWithText("提交举报").performClick()
        // The report's success is seen only through the latest Toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "举报已提交，我们会尽快处理" }

        // Opens the overflow menu.
        rule.onNodeWithContentDescription("更多操作").performClick()
        // Chooses to block the peer.
        rule.onNodeWithText("拉黑此人").performClick()
        // The block's success is also seen through the latest Toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "已拉黑，其消息已移除" }
        // Blocking also removes the peer's messages from the screen.
        assertTrue(!shown("加微信领鱼竿"))
        // The server's block list, reduced to its first elements, must be exactly the spammer's
        // id.
        assertEquals(listOf(spammer.user.id), runBlocking { fetchBlockedUsers(me.token) }.map { it.first })
        // A message sent afterwards by the blocked user throws, and the test keeps the failure.
        val refused = runCatching { runBlocking { sendChatMessage(spammer.token, me.user.id, "在吗") } }
        // The failure must carry the server's refusal text.
        assertEquals("对方已拒收你的消息", refused.exceptionOrNull()?.message)
    }

    /** Answers the photo picker at once with [uri], as the system picker would. */
    private fun pickerAnswering(uri: Uri) = object : ActivityResultRegistryOwner {
        // Every launch is answered with the same Uri, whatever contract or input it came with, so
        // any picker the screen opens returns this file.
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?,
            ) { dispatchResult(requestCode, uri) }
        }
    }

    /**
     * Two users chat through the screen and the API at once: text and an image go out, a live
     * reply comes in, and blocking the peer hides all their messages.
     */
    @Test
    fun twoUsersChatLiveWithTextAndImageAndABlockedPeerIsHidden() {
        // The user who drives the screen.
        val me = register("阿明")
        // The peer, who acts only through the API.
        val friend = register("阿强")
        // A message already waiting when the screen opens.
        runBlocking { sendChatMessage(friend.token, me.user.id, "明天去水库吗") }
        // A 64×48 JPEG in the cache directory that the picker will answer with.
        val photo = File(context.cacheDir, "catch.jpg").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // The screen opens as "me".
        loginAs(me)
        rule.setContent {
            // Routes the screen's image picker to the registry that answers at once with the
            // photo.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerAnswering(Uri.fromFile(photo))) {
                ChatScreen(friend.user.id, "阿强", onBack = {})
            }
        }
        // Waits for the waiting message to load.
        waitFor { shown("明天去水库吗") }

        // Types a text message.
        rule.onNodeWithText("说点什么…").performTextInput("去，六点出发")
        // Sends the text.
        rule.onNodeWithText("发送").performClick()
        // The image button's launch is answered at once with the photo, so the image send starts
        // without further input.
        rule.onNodeWithContentDescription("发图片").performClick()
        // The conversation as the friend fetches it from the server, reduced to the messages sent
        // by "me".
        val friendSees = {
            runBlocking { fetchChatMessages(friend.token, me.user.id) }.filter { it.from == me.user.id }
        }
        // Both sends are asynchronous, so the test polls the server until one message of each type
        // has arrived.
        waitFor { friendSees().map { it.msgType }.containsAll(listOf("text", "image")) }
        // The text must reach the server unchanged.
        assertEquals("去，六点出发", friendSees().first { it.msgType == "text" }.content)

        // the friend's reply arrives through the chat socket while the screen is open
        runBlocking { sendChatMessage(friend.token, me.user.id, "好，带上抄网") }
        // This message is sent only through the API, so it can reach the open screen only over the
        // socket.
        waitFor { shown("好，带上抄网") }

        // the long press goes through the bubble's action: a touch could land while the list still scrolls
        rule.onNodeWithText("好，带上抄网").performSemanticsAction(SemanticsActions.OnLongClick)
        // The bubble's action menu must offer 屏蔽.
        waitFor { shown("屏蔽") }
        // Blocks the peer from the bubble's menu.
        rule.onNodeWithText("屏蔽").performClick()
        // Blocking hides the reply that came in over the socket.
        waitFor { !shown("好，带上抄网") }
        // The friend's earlier message is hidden too, while the user's own message stays.
        assertTrue(!shown("明天去水库吗") && shown("去，六点出发"))
    }

    /**
     * Checks that scrolling up through the chat loads older pages until the start of the history
     * is reached.
     */
    @Test
    fun chatPagesInOlderHistoryWhenScrolledUp() {
        val me = register("翻页")
        val peer = register("话痨")
        // Twenty-five messages, 第1条 to 第25条 in the order they were sent.
        runBlocking { repeat(25) { sendChatMessage(peer.token, me.user.id, "第${it + 1}条") } }
        loginAs(me)
        rule.setContent { ChatScreen(peer.user.id, "话痨", onBack = {}) }
        // The newest message shows first.
        waitFor { shown("第25条") }
        // the server's first page is the newest 20 (rows 0-19, the footer 20); scrolled up, the
        // next page adds the 5 older ones, and scrolled to the oldest, the empty third ends paging
        val list = rule.onNode(hasScrollToIndexAction())
        // Scrolling to the footer row, index 20, is what asks for the next page.
        list.performScrollToIndex(20)
        // Scrolling to index 25 fails until the list has at least 26 rows, so the retry ends once
        // the five older messages have arrived.
        waitFor { runCatching { list.performScrollToIndex(25) }.isSuccess }
        // The oldest message and the end-of-history row both show once the empty third page has
        // ended paging.
        waitFor { shown("第1条") && shown("这是最早的消息") }
    }

    /**
     * Auto-location in the group chat must find the district from the coordinates alone.
     */
    @Test
    fun groupChatLocatesTheDistrictFromTheCoordinates() {
        // The group chat tab needs a logged-in user.
        loginAs(register("定位"))
        // 武侯区's centre, with no place names (an earlier fix may have left some), so the
        // district comes from the coordinates
        LocationStore.apply { province = ""; city = ""; district = ""; lat = 30.6420; lng = 104.0432 }
        try {
            // Opens the group chat tab.
            rule.setContent { GroupChatTab(onRequireLogin = {}) }
            // Waits for the auto-locate button.
            waitFor { shown("自动定位进入本区") }
            // Asks for the district from the current location.
            rule.onNodeWithText("自动定位进入本区").performClick()
            // The header names the district found from the coordinates.
            waitFor { shown("群聊 · 武侯区") }
        } finally { LocationStore.lat = 0.0; LocationStore.lng = 0.0 }
    }

    /**
     * A saved region is reopened directly, without the picker being shown.
     */
    @Test
    fun groupChatReturnsToTheLastRegion() {
        // Logs in a fresh user.
        loginAs(register("回访"))
        // Saves a region code and name as if an earlier visit had left them.
        runBlocking { GroupChatPrefs.saveLastRegion(context, "510104", "锦江区") }
        rule.setContent { GroupChatTab(onRequireLogin = {}) }
        // One online user is this one, since no one else has joined that region.
        waitFor { shown("群聊 · 锦江区") && shown("1人在线") }
        // The region picker's title must not be shown.
        assertTrue(!shown("群聊 · 选择区域"))
    }

    /**
     * Picks a region step by step, exchanges messages both ways with a second member on a raw
     * socket, and checks the online count.
     */
    @Test
    fun groupChatRegionPickedMessagesBothWaysAndOnlineCount() {
        // The user who drives the screen.
        val me = register("青岛钓客")
        // The second member, who joins through a raw socket.
        val local = register("市南老张")
        // With no region kept, the tab opens on the province, city and district picker.
        runBlocking { GroupChatPrefs.saveLastRegion(context, "", "") } // no region kept from before
        // OkHttp calls onMessage on its own thread while the test thread reads the list, so the
        // list must be safe to use from both.
        val heard = CopyOnWriteArrayList<JSONObject>()
        // The server URL with its first "http" turned into "ws" (so an https base becomes wss)
        // plus the group-chat path, opened as the local user by bearer token.
        val ws = OkHttpClient().newWebSocket(
            Request.Builder().url(System.getProperty("belnorex.server")!!.replaceFirst("http", "ws") + "/api/ws/groupchat")
                .header("Authorization", "Bearer ${local.token}").build(),
            object : WebSocketListener() {
                // Every text frame is parsed as JSON and kept.
                override fun onMessage(webSocket: WebSocket, text: String) { heard += JSONObject(text) }
            })
        // The local member joins the region the screen is about to pick.
        ws.send("""{"type":"join","region":"370202"}""")
        // Waits for the joined reply, so the second member is already counted before the screen
        // joins.
        waitFor { heard.any { it.optString("type") == "joined" } }
        // Only now is "me" logged in, so the screen opens as this user.
        loginAs(me)
        // Opens the group chat tab.
        rule.setContent { GroupChatTab(onRequireLogin = {}) }

        // Waits for the province list.
        waitFor { shown("山东省") }
        // Chooses the province.
        rule.onNodeWithText("山东省").performClick()
        // Waits for the city list.
        waitFor { shown("青岛市") }
        // Chooses the city.
        rule.onNodeWithText("青岛市").performClick()
        // Waits for the district list.
        waitFor { shown("市南区") }
        // Chooses the district, which joins its group.
        rule.onNodeWithText("市南区").performClick()
        // Two online means the screen's user and the socket member are in the same region.
        waitFor { shown("群聊 · 市南区") && shown("2人在线") }
        // Picking a region saves its code and name as the last region.
        assertEquals("370202" to "市南区", runBlocking { GroupChatPrefs.loadLastRegion(context) })

        // A message from the socket member must reach the open screen.
        ws.send("""{"type":"group_message","region":"370202","content":"今天南风，礁石边有黑鲷","msgType":"text"}""")
        // Waits for the socket member's message to show.
        waitFor { shown("今天南风，礁石边有黑鲷") }

        // Types the screen user's reply.
        rule.onNodeWithText("说点什么…").performTextInput("我马上到")
        // Sends the reply.
        rule.onNodeWithText("发送").performClick()
        // The screen's message must reach the other member carrying the sender's user id.
        waitFor { heard.any { it.optString("content") == "我马上到" && it.optString("userId") == me.user.id } }
        // live messages keep time order: the newer one below
        waitFor { shown("我马上到") }
        // The earlier message's top edge must lie above the later one's.
        assertTrue(rule.onNodeWithText("今天南风，礁石边有黑鲷").getUnclippedBoundsInRoot().top < rule.onNodeWithText("我马上到").getUnclippedBoundsInRoot().top)
        // Closes the test's own socket with the normal close code 1000.
        ws.close(1000, null)
    }
}

