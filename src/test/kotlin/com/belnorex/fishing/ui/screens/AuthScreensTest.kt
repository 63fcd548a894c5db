/*
 * Drives the register and login form, the profile screen and the uploads list as Compose UI tests
 * under Robolectric, with real HTTP calls to the server that TestServer.start brings up. Each test
 * builds its account directly with apiRegister and apiLogin, then checks both what the screen
 * shows and what AuthStore holds in its user and token flows. JUnit makes a new instance for every
 * test, so each test gets its own random phone. Waits poll the semantics tree or the stores for up
 * to ten seconds, because the screens finish in coroutines after network and DataStore calls.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.belnorex.fishing.TestServer
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.apiLogin
import com.belnorex.fishing.data.apiRegister
import com.belnorex.fishing.data.createUserSpot
import com.belnorex.fishing.ui.components.AvatarCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Register, log in, session, profile, my uploads — the screens against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    // effects resume on the test thread (the default unconfined one resumes them on Dispatchers.IO,
    // where Toast can't be made), as on the app's main thread
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    /**
     * The application context from Robolectric; AuthStore's DataStore and the cache directory for
     * the avatar file are both reached through it.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * "139" followed by eight random digits gives an eleven-digit number such as 13912345678, so
     * one test's registration does not depend on numbers that earlier tests registered.
     */
    private val phone = "139" + (10_000_000..99_999_999).random()

    /**
     * Runs before every test, so each one starts with a live server and no session.
     */
    @Before
    fun start() {
        // Must come before any api call, since every test talks to this server.
        TestServer.start()
        // AuthStore is shared by the whole run, so whatever session the previous test left is
        // dropped here.
        runBlocking { AuthStore.logout(context) }
    }

    /**
     * Polls for up to 10 000 ms until some node has exactly this text; fetchSemanticsNodes returns
     * an empty list rather than failing when nothing matches, so it can be polled.
     */
    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** the form runs below the default screen's fold: the button's own click action, as a11y taps it */
    private fun tap(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The fields are found by their placeholder text, so they must still be empty when this runs;
     * the phone is the one fixed for this test.
     */
    private fun fillForm(password: String) {
        // Types the test's phone into the field that shows the phone placeholder.
        rule.onNodeWithText("请输入手机号").performTextInput(phone)
        // Types the password into the field that shows the password placeholder.
        rule.onNodeWithText("至少6位字符").performTextInput(password)
    }

    /**
     * Stores a real login reply in AuthStore, blocking, so a screen composed afterwards starts out
     * logged in.
     */
    private fun logIn(password: String) = runBlocking { AuthStore.saveLogin(context, apiLogin(phone, password)) }

    /**
     * One account runs two passes through the same AuthScreen: it registers, is logged out, then
     * logs back in.
     */
    @Test
    fun registerThenLogInWithTheSamePhone() {
        // Counts onDone calls; the waits below use it to tell when each pass has finished.
        var round by mutableIntStateOf(0)
        // key(round) throws away the screen's remembered state whenever onDone bumps round, so the
        // login pass starts on a fresh, empty form.
        rule.setContent { key(round) { AuthScreen(onDone = { round++ }, onBack = {}) } }
        // the terms dialog closes through its 我已阅读 button, below the text
        tap("《用户协议》")
        // Opening the terms dialog is asynchronous, so its button is awaited before it is clicked.
        waitText("我已阅读")
        // assertIsDisplayed requires the button to be visible on screen before the click closes
        // the dialog.
        rule.onNodeWithText("我已阅读").assertIsDisplayed().performClick()
        // Once the dialog has closed, no node with 协议条款 is left in the tree.
        rule.onNodeWithText("协议条款").assertDoesNotExist()
        // This first tap on 注册 switches the form into registration, which is why the optional
        // nickname field is awaited next.
        tap("注册")
        // The nickname field appears only after the switch to registration.
        waitText("昵称（选填）")
        // The password matches the one used for the login pass below.
        fillForm("secret1")
        // The optional nickname is filled so the stored user can be checked against it.
        rule.onNodeWithText("昵称（选填）").performTextInput("江边老钓")
        // This second tap on 注册 submits the registration.
        tap("注册")
        // A successful registration shows up only as onDone raising round to 1.
        rule.waitUntil(10_000) { round == 1 }
        // The nickname typed into the form must reach the stored user.
        assertEquals("江边老钓", AuthStore.user.value?.nickname)
        // Kept so the login pass can be shown to reach this same account.
        val registered = AuthStore.user.value?.id

        // Clears the session in memory and in the DataStore, so the login below has to create it
        // again.
        runBlocking { AuthStore.logout(context) }
        // The form was recreated by the key change, so its placeholders are showing again.
        fillForm("secret1")
        // Submits the form in login mode.
        tap("登录")
        // The second onDone call marks the end of the login pass.
        rule.waitUntil(10_000) { round == 2 }
        // The same user id proves that the login reached the account registered above.
        assertEquals(registered, AuthStore.user.value?.id)
        // A successful login leaves a token in AuthStore.
        assertNotNull(AuthStore.token.value)
    }

    /**
     * Checks two refusals: a wrong password rejected by the server, then an empty phone.
     */
    @Test
    fun wrongPasswordAndEmptyPhoneAreRefused() {
        // The account is created directly, so only the login goes through the screen.
        runBlocking { apiRegister(phone, "secret1") }
        // Calls apiLogin directly with the wrong password and keeps the message of the exception
        // it throws; the screen's Toast must show exactly this text.
        val serverMessage = runBlocking { runCatching { apiLogin(phone, "wrong99") }.exceptionOrNull()?.message }
        // Counts onDone calls; it must still be zero at the end.
        var done = 0
        // A plain setContent is enough because this test makes only a single pass through the
        // form.
        rule.setContent { AuthScreen(onDone = { done++ }, onBack = {}) }
        // Fills the form with the wrong password.
        fillForm("wrong99")
        // Submits the wrong password.
        tap("登录")
        // The Toast follows a network reply, so the test polls until one exists.
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        // The screen must show the server's own message for the wrong password.
        assertEquals(serverMessage, ShadowToast.getTextOfLatestToast())

        // The phone field is now found by the phone it holds, because its placeholder is no longer
        // shown.
        rule.onNodeWithText(phone).performTextClearance()
        // Submits with the phone field empty.
        tap("登录")
        // Only waitForIdle is used here, so the test counts on the empty-phone Toast being shown
        // without waiting on a network reply.
        rule.waitForIdle()
        // The empty-phone refusal must reuse the phone placeholder text as its Toast message.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        // Neither refused attempt may call onDone.
        assertEquals(0, done)
        // Neither refused attempt may leave a token behind.
        assertNull(AuthStore.token.value)
    }

    /**
     * Checks that AuthStore.init restores a saved session and that logging out from the profile
     * removes it.
     */
    @Test
    @Suppress("UNCHECKED_CAST")
    fun sessionRestoredByInitUntilLogout() {
        // Registers with a nickname that the profile screen should show later.
        runBlocking { apiRegister(phone, "secret1", "夜钓人") }
        // Logs in, which writes the session to the DataStore.
        logIn("secret1")
        // a new process: nothing in memory, only what the DataStore kept
        for (name in listOf("_token", "_user")) {
            // Reflection on the private fields _token and _user sets both flows to null; renaming
            // those fields makes getDeclaredField throw NoSuchFieldException.
            val f = AuthStore::class.java.getDeclaredField(name).apply { isAccessible = true }
            (f.get(AuthStore) as MutableStateFlow<Any?>).value = null
        }
        // Whatever user init brings back can only come from the DataStore.
        runBlocking { AuthStore.init(context) }
        // ProfileScreen takes six callbacks, and this test needs none of them.
        rule.setContent { ProfileScreen({}, {}, {}, {}, {}, {}) }
        // The nickname on screen proves that init restored the user.
        waitText("夜钓人")
        // Logs out through the profile screen's own button.
        rule.onNodeWithText("退出登录").performClick()
        // The login entry shows that the screen switched to the logged-out state.
        waitText("登录 / 注册")
        // logout clears memory first and the DataStore after: a fresh init finds no session once it is written
        rule.waitUntil(10_000) { runBlocking { AuthStore.init(context) }; AuthStore.token.value == null }
    }

    /**
     * Renames the user through the profile's dialog, then replaces the avatar through a picker
     * that answers at once with a local image.
     */
    @Test
    fun nicknameAndAvatarChangedAndShown() {
        // Registers with a nickname that is renamed below.
        runBlocking { apiRegister(phone, "secret1", "老钓") }
        // Logs in so the profile screen opens as this user.
        logIn("secret1")
        // The image lives in the test app's cache directory, and the registry below answers with a
        // file Uri pointing to it.
        val image = File(context.cacheDir, "avatar.png")
        // javax ImageIO writes a 64×48 PNG, since the test runs on the JVM.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image)
        // onLaunch answers every launch, whatever its contract or input, with the same file Uri
        // and no system picker.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // dispatchResult hands the Uri to the launcher's callback, just as a picker's
                // result would be.
                dispatchResult(requestCode, Uri.fromFile(image))
            }
        }
        // Wraps the registry so it can be provided through LocalActivityResultRegistryOwner.
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        // Any launcher the screen registers inside this provider goes through the registry above.
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { ProfileScreen({}, {}, {}, {}, {}, {}) } }

        // Waits for the profile to show the current nickname.
        waitText("老钓")
        // Opens the nickname editor through its content description.
        rule.onNodeWithContentDescription("修改昵称").performClick()
        // onNode fails unless exactly one node matches, so the dialog's text field must be the
        // only editable node on screen.
        rule.onNode(hasSetTextAction()).performTextClearance()
        // Types the new nickname into the emptied field.
        rule.onNode(hasSetTextAction()).performTextInput("新手钓友")
        // Confirms the new nickname.
        rule.onNodeWithText("确定").performClick()
        // The new nickname must appear on the profile screen.
        waitText("新手钓友")
        // The store must hold the new nickname as well.
        assertEquals("新手钓友", AuthStore.user.value?.nickname)

        // A click on the node showing 新 must lead to a launch, which the registry answers with the
        // PNG.
        rule.onNodeWithText("新").performClick()
        // The avatar field stays empty until the upload has updated the stored user.
        rule.waitUntil(10_000) { AuthStore.user.value?.avatar.orEmpty().isNotEmpty() }
        // The new avatar value is used below as the key into AvatarCache.
        val key = AuthStore.user.value!!.avatar
        // The avatar counts as loaded once AvatarCache holds an entry for that key.
        rule.waitUntil(10_000) { AvatarCache.get(key) != null }
        // the toast follows the profile's DataStore write, which may end after the avatar loaded
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != "昵称已更新" }
        // Once the latest Toast is no longer the nickname one, it must be the avatar one.
        assertEquals("头像已更新", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Lists two spots uploaded through the API together with their total, then deletes one through
     * the screen.
     */
    @Test
    @Config(qualifiers = "h900dp") // both cards on screen at once
    fun uploadedSpotsListedWithTotalsAndOneDeleted() {
        // Registers the account that owns the uploads.
        runBlocking { apiRegister(phone, "secret1") }
        // Logs in so the screen shows this user's uploads.
        logIn("secret1")
        // The token is needed to call createUserSpot directly.
        val token = AuthStore.token.value!!
        // Creates two spots at different coordinates and keeps the value each call returns; the
        // screen is expected to show each of them as text.
        val nos = runBlocking {
            listOf(30.25 to 120.15, 30.27 to 120.17).map { (lat, lng) ->
                createUserSpot(token, lat, lng, "东", "台钓", listOf("鲫鱼"), "浙江")
            }
        }
        // Opens the uploads screen as the logged-in user.
        rule.setContent { MyUploadsScreen(onBack = {}, onOpenAuth = {}) }
        // Waits for both spot numbers to appear.
        nos.forEach { waitText(it) }
        // The total for two uploads is shown as "2".
        rule.onNodeWithText("2").assertExists()

        // Clicks the first node showing 删除.
        rule.onAllNodesWithText("删除").onFirst().performClick()
        // The last node with 删除 is looked up only after the first click has been handled, so it is
        // chosen from whatever nodes exist at that moment.
        rule.onAllNodesWithText("删除").onLast().performClick()
        // Exactly one of the two numbers must remain after the delete.
        rule.waitUntil(10_000) { nos.count { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } == 1 }
        // The total must drop to "1".
        waitText("1")
    }
}
