package com.belnorex.fishing.ui.screens

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.db.AppDatabase
import com.belnorex.fishing.data.db.CatchItemEntity
import com.belnorex.fishing.data.db.FishingLogEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LogsAndSpotsTest {
    // the app's manifest does not declare the bare ComponentActivity the screens are composed in
    @get:Rule(order = 0) val register = object : TestWatcher() {
        override fun starting(d: Description) {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    // effects resume on the main thread as in the app (the default test dispatcher resumes them on IO
    // threads, where Toast fails); under this context the test environment runs Room's queries on the
    // main thread, so the app's database instance is one that allows it
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val db by lazy {
        Room.databaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java, "belnorex_fishing.db")
            .allowMainThreadQueries().build()
            .also { AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, it) }
    }

    @Before fun clean() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    private fun waitForText(text: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun addLog(spot: String, vararg catches: Pair<Int, Double>): Long = runBlocking {
        val id = db.fishingLogDao().insertLog(FishingLogEntity(date = "2026-12-01", time = "06:30", spotName = spot, city = "武汉",
            district = "洪山区", latitude = 30.5, longitude = 114.4, weatherJson = "", photos = "", note = ""))
        catches.forEach { (n, w) -> db.fishingLogDao().insertCatch(CatchItemEntity(logId = id, fishName = "鲫鱼", count = n, weight = w)) }
        id
    }

    @Test
    fun deletingALogDropsItsCatchesAndItsShareOfTheTotals() {
        val gone = addLog("东湖", 3 to 1.25, 2 to 0.5)
        addLog("汤逊湖", 4 to 2.0)
        rule.setContent { LogScreen() }
        waitForText("9")
        rule.onNodeWithText("2次").assertExists()
        rule.onNodeWithText("3.8").assertExists()
        // the first card is the newest id: 汤逊湖 was added last, 东湖 is second
        rule.onAllNodesWithContentDescription("删除")[1].performClick()
        waitForText("1次")
        rule.onNodeWithText("4").assertExists()
        rule.onNodeWithText("2.0").assertExists()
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
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun aSpotIsAddedListedDeletedAndWritesALog() {
        LocationStore.city = "武汉"; LocationStore.district = "洪山区"; LocationStore.lat = 30.5; LocationStore.lng = 114.4
        rule.setContent {
            var logFor by remember { mutableStateOf<Long?>(null) }
            if (logFor == null) SpotScreen(onBack = {}, onCreateLog = { logFor = it })
            else CreateLogScreen(onBack = {}, spotId = logFor)
        }
        for (name in listOf("东湖", "汤逊湖")) {
            rule.onNodeWithText("添加钓点").performClick()
            rule.onNodeWithText("钓点名称").performTextInput(name)
            rule.onNodeWithText("保存").performClick()
            waitForText(name)
        }
        rule.onAllNodesWithText("武汉洪山区").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        rule.onNodeWithText("确定要删除「汤逊湖」吗？").assertExists()
        rule.onNodeWithText("删除").performClick()
        waitForText("汤逊湖", present = false)
        rule.onNodeWithContentDescription("写钓记").performClick()
        waitForText("东湖")
    }
}
