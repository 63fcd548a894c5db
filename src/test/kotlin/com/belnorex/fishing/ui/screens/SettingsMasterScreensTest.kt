/*
 * Runs the SettingsScreen flows (password change, feedback, blacklist, account deletion), the AI
 * master screens, the time machine and the spot recommendation screen against TestServer. Each
 * test instance gets a random phone number and registers it through login() when it needs an
 * account. Outcomes are checked on screen or in toasts, and also by calling the API directly, as
 * refused() does with a login attempt. start puts LocationStore at a fixed point with no city and
 * clears SpotNavigation.
 */
package com.belnorex.fishing.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belnorex.fishing.AppRootNavMapFromFish
import com.belnorex.fishing.AppRootRecommendBait
import com.belnorex.fishing.AppRootRecommendLure
import com.belnorex.fishing.Route
import com.belnorex.fishing.TestServer
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.BlockedUsersStore
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.MasterResultStore
import com.belnorex.fishing.data.SpotNavigation
import com.belnorex.fishing.data.SpotRecommendRequest
import com.belnorex.fishing.data.apiLogin
import com.belnorex.fishing.data.apiRegister
import com.belnorex.fishing.data.blockUser
import com.belnorex.fishing.data.fetchBlockedUsers
import kotlin.random.Random
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Settings, AI master, time machine and the recommend screen against the stand-in. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsMasterScreensTest {
    // The screens get a tall window, but not the ones with a text field in a dialog: Robolectric
    // never idles on those with a set size (robolectric#8460). Rows below the fold are tapped
    // through their click action: performScrollTo never ends on the test dispatcher.
    private companion object { const val TALL = "w400dp-h900dp" }

    // Coroutines of the screens resume on the test thread (Robolectric's main thread), where they
    // show their toasts, rather than on the thread that ended their network call.
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * An 11-digit number: 137 plus eight random digits, drawn anew for each test instance so
     * registrations rarely clash.
     */
    private val phone = "137" + (1..8).map { Random.nextInt(10) }.joinToString("")

    @Before fun start() {
        TestServer.start()
        // Coordinates are fixed and both city fields emptied before each test.
        LocationStore.lat = 30.66; LocationStore.lng = 104.06
        LocationStore.city = ""; LocationStore.selectedCity = ""
        SpotNavigation.clear()
    }

    /**
     * Registers, then stores the login on the activity; returns the response so tests can read the
     * token and user id.
     */
    private fun login(p: String = phone, name: String = "老王") = runBlocking {
        apiRegister(p, "secret1", name).also { AuthStore.saveLogin(rule.activity, it) }
    }

    /**
     * True when apiLogin throws; runCatching turns a rejected login into a Boolean.
     */
    private fun refused(p: String, pw: String) = runBlocking { runCatching { apiLogin(p, pw) }.isFailure }

    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Only the latest toast is compared, so the wait passes once the expected text is the most
     * recent toast.
     */
    private fun waitToast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Types the i-th value into the i-th text field in semantics order; performTextInput appends,
     * so the fields are expected to be empty.
     */
    private fun fill(vararg values: String) = values.forEachIndexed { i, v ->
        rule.onAllNodes(hasSetTextAction())[i].performTextInput(v)
    }

    @Test
    fun passwordChangedAndTheOldOneRefused() {
        login()
        rule.setContent { SettingsScreen(onBack = {}) }
        rule.onNodeWithText("修改密码").performClick()
        // Old password, new password and confirmation, in that order.
        fill("wrong-pw", "secret2", "secret2")
        rule.onNodeWithText("确定").performClick()
        waitToast("原密码错误")
        // Replaced rather than typed, because the first field still holds the wrong password.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("secret1")
        rule.onNodeWithText("确定").performClick()
        waitToast("密码已修改")
        // Afterwards the server refuses the old password and accepts the new one.
        assertTrue(refused(phone, "secret1"))
        assertFalse(refused(phone, "secret2"))
    }

    @Test
    fun feedbackSentAndEmptyFeedbackRefused() {
        login()
        rule.setContent { SettingsScreen(onBack = {}) }
        rule.onNodeWithText("意见反馈").performClick()
        // Submit stays disabled both for empty text and for spaces only.
        rule.onNodeWithText("提交").assertIsNotEnabled()
        fill("   ")
        rule.onNodeWithText("提交").assertIsNotEnabled()
        fill("地图加载有点慢")
        rule.onNodeWithText("提交").performClick()
        waitToast("感谢反馈！我们会认真阅读")
    }

    @Test
    fun blockedUserUnblocked() {
        // A second account with the same last eight digits under 136 is registered first; the
        // following login() leaves the main account stored.
        val other = login("136" + phone.drop(3), "钓友乙")
        val me = login()
        // Blocked through the API, then the local store is refreshed before the screen opens, so
        // the list and isBlocked agree.
        runBlocking { blockUser(me.token, other.user.id); BlockedUsersStore.refresh(rule.activity, me.token) }
        assertTrue(BlockedUsersStore.isBlocked(other.user.id))
        rule.setContent { SettingsScreen(onBack = {}) }
        rule.onNodeWithText("黑名单管理").performClick()
        waitText("钓友乙")
        rule.onNodeWithText("取消拉黑").performClick()
        waitToast("已取消拉黑")
        // Unblocking clears both the server list and the local store.
        assertTrue(runBlocking { fetchBlockedUsers(me.token) }.isEmpty())
        assertFalse(BlockedUsersStore.isBlocked(other.user.id))
        rule.onNodeWithText("暂无拉黑用户").assertExists()
    }

    @Test @Config(qualifiers = TALL)
    fun accountDeletedAndItsLoginRefused() {
        login()
        var loggedOut = false
        rule.setContent { SettingsScreen(onBack = {}, onLoggedOut = { loggedOut = true }) }
        rule.onNodeWithText("注销账号").performClick()
        rule.onNodeWithText("确定注销").performClick()
        rule.waitUntil(10_000) { loggedOut }
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast())
        // Deletion logs out: the token is null and the old password no longer logs in.
        assertNull(AuthStore.token.value)
        assertTrue(refused(phone, "secret1"))
    }

    @Test @Config(qualifiers = TALL)
    fun masterPlanGeneratedAndShown() {
        // Cleared, so the wait below passes only on advice generated in this test.
        MasterResultStore.advice = null
        var shown by mutableStateOf(false)
        // onGenerate flips shown, replacing MasterScreen with MasterResultScreen in the same
        // content.
        rule.setContent { if (shown) MasterResultScreen(onBack = {}) else MasterScreen(onBack = {}, onGenerate = { shown = true }) }
        waitText("生成AI钓鱼攻略")
        rule.onNodeWithText("生成AI钓鱼攻略").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) { MasterResultStore.advice != null }
        val plan = MasterResultStore.advice!!
        val bait = plan.baitSuggestion.baits.first()
        // The first bait appears as "name percentage%".
        waitText("${bait.name} ${bait.percentage}%")
        rule.onNodeWithText(plan.rigAndTackle.rod, substring = true).assertExists()
    }

    @Test @Config(qualifiers = TALL)
    fun timeMachineListsTheDaysAndFindsSpotsForAFish() {
        var route: Route? = null
        rule.setContent { TimeMachineScreen(onBack = {}, onNavigateToSpot = AppRootNavMapFromFish { route = it }) }
        waitText("今天")
        listOf("明天", "后天").forEach { rule.onNodeWithText(it).assertExists() }
        // The first "找野钓点" row routes to Map and leaves a fish name in SpotNavigation, a name the
        // screen also shows.
        rule.onAllNodesWithText("找野钓点")[0].performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(Route.Map, route)
        val fish = SpotNavigation.consume()!!
        rule.onNodeWithText(fish).assertExists()
    }

    @Test @Config(qualifiers = TALL)
    fun lureRecommendationOfThreeSpotsLandsInSpotNavigation() {
        var route: Route? = null
        rule.setContent {
            SpotRecommendScreen({}, AppRootRecommendBait { route = it }, AppRootRecommendLure { route = it })
        }
        // "随机1km" sets the random scope with radius 1.0; the lure count is then set to 3.
        rule.onNodeWithText("随机1km").performClick()
        rule.onNodeWithText("选择路亚数量").performClick()
        rule.onNodeWithText("3").performClick()
        rule.onNodeWithText("确认并进入地图").performClick()
        assertEquals(Route.Map, route)
        // The request holds MODE_LURE, the count 3, SCOPE_RANDOM and radius 1.0; consumeRecommend
        // reads it back.
        assertEquals(
            SpotRecommendRequest(SpotNavigation.MODE_LURE, 3, SpotNavigation.SCOPE_RANDOM, 1.0),
            SpotNavigation.consumeRecommend(),
        )
    }
}
