/*
 * Exercises CreateLogScreen, LogScreen and SpotScreen against a Room database and TestServer:
 * writing a log with a photo and recognised catches, rejecting an unknown spot number, deleting
 * and sharing logs, and adding and deleting saved spots. The test builds its own AppDatabase that
 * allows main-thread queries and writes it into AppDatabase's INSTANCE field, so the screens use
 * the same instance the test inserts into and reads back. Before each test, clean empties every
 * table and fixes LocationStore at 武汉 洪山区. Gallery and camera results come from a fake
 * ActivityResultRegistryOwner provided through LocalActivityResultRegistryOwner.
 */
package com.belnorex.fishing.ui.screens

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.belnorex.fishing.TestServer
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.db.AppDatabase
import com.belnorex.fishing.data.db.CatchItemEntity
import com.belnorex.fishing.data.db.FishingLogEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Logs (write, list, delete, share) and saved spots, with Room and the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LogsAndSpotsTest {
    // Effects resume on the main thread as in the app (the default test dispatcher resumes them on IO
    // threads, where Toast fails). Under this context the test environment runs Room's queries on the
    // main thread, so the app's database instance is one that allows it.
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    /**
     * Built lazily on first use in clean, under the same file name as the app's database; the
     * reflective write to INSTANCE makes code that reads that field get this instance.
     */
    private val db by lazy {
        Room.databaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java, "belnorex_fishing.db")
            .allowMainThreadQueries().build()
            .also { AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, it) }
    }

    @Before fun clean() {
        TestServer.start()
        forgetFileProviderRoots()
        // Every table is emptied, so rows left by an earlier test can't change the counts and
        // totals.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        // "使用当前位置" in the first test turns this city and district into the spot name 武汉洪山区.
        LocationStore.apply { city = "武汉"; district = "洪山区"; address = ""; lat = 30.5; lng = 114.4; isManualLocation = false }
    }

    /** Conditions outside the compose tree: the main looper is run, as compose's own waits do. */
    private fun idleUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Matches whole node text; with present false, it waits until no node shows the text.
     */
    private fun waitForText(text: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Inserts the log, then one 鲫鱼 catch row per (count, weight) pair under the returned id, and
     * returns that id so a test can query the log's catches later.
     */
    private fun addLog(spot: String, vararg catches: Pair<Int, Double>): Long = runBlocking {
        val id = db.fishingLogDao().insertLog(FishingLogEntity(date = "2026-12-01", time = "06:30", spotName = spot, city = "武汉",
            district = "洪山区", latitude = 30.5, longitude = 114.4, weatherJson = "", photos = "", note = ""))
        catches.forEach { (n, w) -> db.fishingLogDao().insertCatch(CatchItemEntity(logId = id, fishName = "鲫鱼", count = n, weight = w)) }
        id
    }

    /** A gallery pick or a capture answered with [result], as the system picker or camera would. */
    private fun picker(result: Any) = object : ActivityResultRegistryOwner {
        // onLaunch answers at once with the fixed result, whatever the contract or input. The
        // result must fit the contract's output: a Uri for a gallery pick, a Boolean for a
        // capture.
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, result)
            }
        }
    }

    /** A catch photo: a 鲤鱼-coloured and a 鲫鱼-coloured fish on dark water. */
    private fun catchPhoto(): Uri {
        // A 200×150 bitmap filled with the water colour; the two rectangles are the fish that
        // recognition is expected to report.
        val bmp = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 60, 120)) }
        Canvas(bmp).apply {
            drawRect(20f, 20f, 90f, 60f, Paint().apply { color = Color.rgb(185, 145, 75) })
            drawRect(100f, 90f, 170f, 130f, Paint().apply { color = Color.rgb(160, 160, 130) })
        }
        // Written as a full-quality PNG to the activity's cache dir and returned as a file Uri.
        val file = File(rule.activity.cacheDir, "catch.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        return Uri.fromFile(file)
    }

    @Test
    fun aLogWithAPhotoAndTwoRecognisedCatchesIsSavedAndListedWithItsTotals() {
        val photo = catchPhoto()
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker(photo)) {
                var saved by remember { mutableStateOf(false) }
                // Calling onBack after the save swaps in LogScreen within the same composition, so
                // the listing is checked straight after saving.
                if (!saved) CreateLogScreen(onBack = { saved = true }) else LogScreen()
            }
        }
        // "+" launches the fake picker, which returns the photo at once.
        rule.onNodeWithText("+").performScrollTo().performClick()
        rule.onNodeWithContentDescription("照片 1").assertExists()
        rule.onNodeWithText("AI识别渔获").performScrollTo().performClick()
        waitForText("鲫鱼")
        rule.onNodeWithText("鲤鱼").assertExists()
        // The second 数量 field is the second catch's count; the two kg fields get 1.25 and 0.5.
        rule.onAllNodes(hasSetTextAction() and hasText("数量"))[1].performScrollTo().performTextReplacement("3")
        rule.onAllNodes(hasSetTextAction() and hasText("kg"))[0].performScrollTo().performTextReplacement("1.25")
        rule.onAllNodes(hasSetTextAction() and hasText("kg"))[1].performScrollTo().performTextReplacement("0.5")
        rule.onNodeWithContentDescription("选择钓点").performScrollTo().performClick()
        rule.onNodeWithText("使用当前位置").performClick()
        waitForText("武汉洪山区")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        // Weight 1.25 + 0.5 = 1.75 kg is shown as 1.8; the count total of 4 means the untouched
        // first count stayed at 1.
        waitForText("1.8")
        rule.onNodeWithText("1次").assertExists()
        rule.onNodeWithText("4").assertExists()
        assertEquals("钓记已保存", ShadowToast.getTextOfLatestToast())
        val log = runBlocking { db.fishingLogDao().getAllLogs().first() }.single()
        assertEquals("武汉洪山区", log.spotName)
        // The log stores the photo as a file: URI, and the file it names still exists.
        assertTrue(File(log.photos.removePrefix("file:")).exists())
    }

    @Test
    fun anUnknownSpotNumberIsRefused() {
        rule.setContent { CreateLogScreen(onBack = {}) }
        rule.onNodeWithContentDescription("选择钓点").performScrollTo().performClick()
        // Typed in lower case; the screen shows it upper-cased as ZJ999999.
        rule.onNodeWithText("如 ZJ000001 / U000001").performTextInput("zj999999")
        rule.onAllNodesWithText("确定")[0].performClick() // the verify button; the dialog's own 确定 comes after
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("未找到该钓点编号，请检查", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("ZJ999999").assertExists()
        // The spot stays unset after the refusal.
        rule.onNodeWithText("点击选择").assertExists()
    }

    @Test
    fun deletingALogDropsItsCatchesAndItsShareOfTheTotals() {
        val gone = addLog("东湖", 3 to 1.25, 2 to 0.5)
        addLog("汤逊湖", 4 to 2.0)
        rule.setContent { LogScreen() }
        // Before deletion the totals are 3 + 2 + 4 = 9 fish, 1.25 + 0.5 + 2.0 = 3.75 kg shown as
        // 3.8, and two trips.
        waitForText("9")
        rule.onNodeWithText("2次").assertExists()
        rule.onNodeWithText("3.8").assertExists()
        // newest first: 汤逊湖, then 东湖
        rule.onAllNodesWithContentDescription("删除")[1].performClick()
        waitForText("1次")
        // Only 汤逊湖's 4 fish and 2.0 kg remain.
        rule.onNodeWithText("4").assertExists()
        rule.onNodeWithText("2.0").assertExists()
        // The deleted log's catch rows are gone as well.
        assertEquals(0, runBlocking { db.fishingLogDao().getCatchByLogId(gone) }.size)
    }

    @Test
    fun sharingALogHandsAnImageToTheShareSheet() {
        addLog("东湖", 3 to 1.25)
        rule.setContent { LogScreen() }
        waitForText("东湖")
        rule.onNodeWithText("东湖").performClick()
        rule.onNodeWithText("分享").performClick()
        val app = shadowOf(rule.activity.application)
        // The share intent starts only after the card is rendered, so the main looper is idled
        // until one is queued.
        idleUntil { app.peekNextStartedActivity() != null }
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT.
        val send = app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // a context with no window (the application) gives the caller a bitmap, not a crash
        assertNotNull(rule.runOnUiThread { runBlocking { renderShareCardBitmap(rule.activity.application) { Text("钓记") } } })
    }

    @Test
    fun aSpotIsAddedListedAndDeleted() {
        // the camera answers "cancelled"
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker(false)) { SpotScreen(onBack = {}, onCreateLog = {}) } }
        // Two spots are added through the same dialog, one after the other.
        for (name in listOf("东湖", "汤逊湖")) {
            rule.onNodeWithText("添加钓点").performClick()
            rule.onNodeWithText("钓点名称").performTextInput(name)
            // Only the first spot tries a photo, and the fake camera answers false.
            if (name == "东湖") rule.onNodeWithText("拍照").performClick()
            rule.onNodeWithText("保存").performClick()
            waitForText(name)
        }
        // Both spots took their place text from LocationStore.
        assertEquals(2, rule.onAllNodesWithText("武汉洪山区").fetchSemanticsNodes().size)
        // a cancelled capture leaves no cover
        assertEquals(listOf("", ""), runBlocking { db.fishingSpotDao().getAllSpots().first() }.map { it.coverPhotoUri })
        // newest first: 汤逊湖, then 东湖
        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        // Deleting asks for confirmation by name first.
        rule.onNodeWithText("确定要删除「汤逊湖」吗？").assertExists()
        rule.onNodeWithText("删除").performClick()
        waitForText("汤逊湖", present = false)
        rule.onNodeWithText("东湖").assertExists()
    }
}
