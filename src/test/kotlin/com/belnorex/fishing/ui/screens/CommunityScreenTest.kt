/*
 * Exercises the community tabs through CommunityScreen: the paged feed and likes, publishing a
 * post with photos, the conversation list, and starting a chat by phone. Posts and messages are
 * first created through the API against TestServer. showAs logs a user in, composes the screen on
 * a chosen pager page and keeps its CommunityUiState in a field, so tests can read the post lists
 * directly as well as through the UI. A per-instance tag drawn from System.nanoTime is added to
 * nicknames and contents, so texts from other tests on the same server do not match.
 */
package com.belnorex.fishing.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belnorex.fishing.TestServer
import com.belnorex.fishing.data.AuthResult
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.apiRegister
import com.belnorex.fishing.data.fetchPostDetail
import com.belnorex.fishing.data.publishPost
import com.belnorex.fishing.data.sendChatMessage
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CommunityScreenTest {
    // Effects on a StandardTestDispatcher: code after an IO call resumes on the test's main thread,
    // where Toast works (the default unconfined one resumes on the IO thread).
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * Assigned inside setContent, so it can be read only after showAs.
     */
    private lateinit var state: CommunityUiState
    /**
     * The last peer passed to onStartChat as id and nickname; it stays null while no chat has been
     * started.
     */
    private var chatWith: Pair<String, String>? = null
    /**
     * The last six digits of System.nanoTime, added to texts so that exact matches find only this
     * test's data.
     */
    private val tag = System.nanoTime().toString().takeLast(6)

    @Before fun setUp() = TestServer.start()

    /**
     * "1" followed by nanoTime modulo 10^10 padded to ten digits makes eleven digits; for example,
     * a remainder of 123456789 gives 10123456789.
     */
    private fun register(nickname: String): AuthResult = runBlocking {
        apiRegister("1" + (System.nanoTime() % 10_000_000_000L).toString().padStart(10, '0'), "secret1", nickname)
    }

    /**
     * Logs the user in before composing, so the screen's first load runs as that user.
     */
    private fun showAs(user: AuthResult, page: Int) {
        runBlocking { AuthStore.saveLogin(rule.activity, user) }
        rule.setContent {
            // A pager with four pages that opens on the requested one.
            val pager = rememberPagerState(initialPage = page) { 4 }
            // remember keeps the same state across recompositions, and the field exposes it to the
            // test.
            state = remember { CommunityUiState(pager) }
            CommunityScreen(state, onOpenAuth = {}, onOpenPost = {}, onStartChat = { id, n -> chatWith = id to n }, onNavigate = {})
        }
    }

    /**
     * Polls for up to ten seconds for a node with exactly this text.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Pages the feed past its first page, then likes and unlikes the newest post, checking both
     * the screen state and the server.
     */
    @Test
    fun feedPagesPastOnePageAndALikeTogglesAndCounts() {
        // The author of all the posts.
        val author = register("作者$tag")
        // Twenty-three posts; number 23 is the newest, so it is listed first.
        runBlocking { (1..23).forEach { publishPost(author.token, "翻页帖$tag-$it", emptyList()) } }
        // Opens the feed on page 0 as a separate reader.
        showAs(register("读者$tag"), 0)
        // The newest post shows first.
        waitFor("翻页帖$tag-23")

        // The vertical axis range picks the feed out from the horizontally scrolling pager, which
        // can also scroll to an index.
        val feed = rule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // Index 19 is the last post of a first page of 20, so scrolling there loads more.
        feed.performScrollToIndex(19)
        // The state holds more than 20 posts once the next page has arrived.
        rule.waitUntil(10_000) { state.postsState.value.size > 20 }
        // Scrolls to wherever the oldest post landed in the loaded list.
        feed.performScrollToIndex(state.postsState.value.indexOfFirst { it.content == "翻页帖$tag-1" })
        // The oldest post must be shown once it is scrolled to.
        waitFor("翻页帖$tag-1")

        // Back to the top, where the newest post's card is laid out.
        feed.performScrollToIndex(0)
        // The newest post, used to check the like counts.
        val newest = state.postsState.value.first { it.content == "翻页帖$tag-23" }
        // Matches the like or unlike button by description, only inside the newest post's card.
        val like = { d: String -> hasContentDescription(d) and hasAnyAncestor(hasText("翻页帖$tag-23")) }
        // Waits for that card's like button.
        rule.waitUntil(10_000) { rule.onAllNodes(like("点赞")).fetchSemanticsNodes().isNotEmpty() }
        // Likes the post.
        rule.onNode(like("点赞")).performClick()
        // The button changes to its unlike description once the like is stored.
        rule.waitUntil(10_000) { rule.onAllNodes(like("取消点赞")).fetchSemanticsNodes().isNotEmpty() }
        // The server counts the like.
        assertEquals(1, runBlocking { fetchPostDetail(author.token, newest.id) }!!.likesCount)
        // The screen state counts it too.
        assertEquals(1, state.postsState.value.first { it.id == newest.id }.likesCount)
        // Unlikes the post.
        rule.onNode(like("取消点赞")).performClick()
        // The button goes back to its like description.
        rule.waitUntil(10_000) { rule.onAllNodes(like("点赞")).fetchSemanticsNodes().isNotEmpty() }
        // The state's count drops back to zero.
        assertEquals(0, state.postsState.value.first { it.id == newest.id }.likesCount)
        // The server's count drops back to zero as well.
        assertEquals(0, runBlocking { fetchPostDetail(author.token, newest.id) }!!.likesCount)
    }

    /**
     * Publishes a post with two photos and finds it both in the feed and under 我的帖子.
     */
    @Test
    fun postWithTwoPhotosIsPublishedAndSeenInFeedAndMyPosts() {
        // Opens the feed as a new user.
        showAs(register("发帖$tag"), 0)
        // Opens the publish form.
        rule.onNodeWithContentDescription("发布动态").performClick()
        // Submits the empty form.
        rule.onNodeWithText("发布").performClick()
        // The empty post is refused with a Toast, read right after the click without a wait.
        assertEquals("写点什么或选张图吧", ShadowToast.getTextOfLatestToast())

        // Types the post text.
        rule.onNode(hasSetTextAction()).performTextInput("两张图$tag")
        // The counter on the button starts at zero of nine.
        rule.onNodeWithText("选图片(0/9)").performClick()
        // Two small JPEGs in the cache directory, as file Uris.
        val photos = (1..2).map { i ->
            File(rule.activity.cacheDir, "p$i.jpg").also { f ->
                f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }.let(Uri::fromFile)
        }
        // The pick shows up as an activity started for a result on the test activity.
        val shadow = shadowOf(rule.activity)
        // The pick request the screen just started.
        val pick = shadow.nextStartedActivityForResult
        // The two Uris are returned as ClipData items, the form a multi-photo pick uses.
        val result = Intent().apply { clipData = ClipData.newRawUri("", photos[0]).apply { addItem(ClipData.Item(photos[1])) } }
        // The result is delivered once the UI is idle.
        rule.runOnIdle { shadow.receiveResult(pick.intent, Activity.RESULT_OK, result) }
        // The counter shows that both photos were accepted.
        waitFor("选图片(2/9)")
        // Publishes the post.
        rule.onNodeWithText("发布").performClick()

        // The post must appear on screen after publishing.
        waitFor("两张图$tag")
        // The feed state must hold the new post.
        rule.waitUntil(10_000) { state.postsState.value.any { it.content == "两张图$tag" } }
        // The post must carry both photos.
        assertEquals(2, state.postsState.value.first { it.content == "两张图$tag" }.images.size)
        // Switches to the user's own posts.
        rule.onNodeWithText("我的帖子").performClick()
        // The user's own list must hold the post with both photos.
        rule.waitUntil(10_000) { state.myPostsState.value.any { it.content == "两张图$tag" && it.images.size == 2 } }
        // The post must also be shown there.
        waitFor("两张图$tag")
    }

    /**
     * A conversation started through the API must appear in the conversation list and open a chat.
     */
    @Test
    fun conversationIsListedAfterAMessage() {
        // The user who views the list.
        val me = register("我$tag")
        // The peer who writes first.
        val peer = register("来信$tag")
        // The peer sends the first message.
        runBlocking { sendChatMessage(peer.token, me.user.id, "你好$tag") }
        // Page 2 of the pager is where the conversation list is expected.
        showAs(me, 2)
        // The peer's nickname appears as a conversation.
        waitFor("来信$tag")
        // The last message is shown with it.
        rule.onNodeWithText("你好$tag").assertExists()
        // Opens the conversation.
        rule.onNodeWithText("来信$tag").performClick()
        // Opening a conversation passes the peer's id and nickname to onStartChat.
        assertEquals(peer.user.id to "来信$tag", chatWith)
    }

    /**
     * A chat can be started by phone number, and a number with no account is refused.
     */
    @Test
    fun chatStartsByPhoneAndAnUnknownPhoneIsRefused() {
        // The peer to be found by phone.
        val peer = register("手机$tag")
        // Opens the conversation page as another user.
        showAs(register("找人$tag"), 2)
        // Opens the start-chat form.
        rule.onNodeWithText("发起聊天").performClick()
        // A number that the test never registered.
        rule.onNode(hasSetTextAction()).performTextInput("19999999999")
        rule.onNodeWithText("开始聊天").performClick()
        // The refusal comes after a lookup on the server, so the test polls for the Toast.
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        // The Toast must carry the not-found message.
        assertEquals("未找到该手机号对应的用户", ShadowToast.getTextOfLatestToast())
        // A refused lookup must not start a chat.
        assertNull(chatWith)

        // Replaces the unknown number in the same field with the peer's real phone.
        rule.onNode(hasSetTextAction()).performTextReplacement(peer.user.phone)
        // Starts the chat again.
        rule.onNodeWithText("开始聊天").performClick()
        // Waits for the chat to start.
        rule.waitUntil(10_000) { chatWith != null }
        // The peer found by phone is handed on with their id and nickname.
        assertEquals(peer.user.id to "手机$tag", chatWith)
    }
}
