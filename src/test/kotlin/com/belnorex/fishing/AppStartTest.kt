/*
 * Drives the app through MainActivity under Robolectric against StubServer, with location
 * permission granted and a simulated GPS fix. It checks what the home screen, bottom tabs, advice,
 * saved spots, map and spot recommendations show. Each test starts from a cleared weather cache,
 * navigation target and location store, and from a logged-out session, so results don't hinge on
 * test order. Waits poll the compose tree for text for up to 15 seconds instead of sleeping.
 * ShadowAMap lets map camera animations finish.
 */
package com.belnorex.fishing

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotNavigation
import com.belnorex.fishing.data.WeatherCache
import com.belnorex.fishing.data.db.AppDatabase
import com.belnorex.fishing.data.db.FishingSpotEntity
import com.belnorex.fishing.ui.screens.spotMarkerRefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start and the bottom bar through MainActivity against the stand-in.
 * `startsOnHomeWithTheStandInsWeather` is also the README's start command: it prints what the
 * screen shows and saves target/screenshots/home.png.
 * The map runs with [ShadowAMap], the stand-in for the SDK's renderer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = [ShadowAMap::class], instrumentedPackages = ["com.amap.api.maps"])
class AppStartTest {
    /**
     * An empty rule: it attaches to whatever activity ActivityScenario launches instead of hosting
     * content of its own.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Order matters: the server URL and the cleared stores are set before launch. The fix is
     * simulated only after launch. Setup then waits for 青岛市, so every test begins with the
     * location already resolved.
     */
    @Before fun start() {
        TestServer.start()
        WeatherCache.clear()
        SpotNavigation.clear()
        // Resets each LocationStore field a test may change, so an earlier test's location or
        // error can't carry over.
        LocationStore.apply { city = ""; selectedCity = ""; isManualLocation = false; error = null; lat = 0.0; lng = 0.0; initialized = false }
        val app = RuntimeEnvironment.getApplication()
        // logout suspends, hence runBlocking. It drops any session a previous test saved.
        runBlocking { AuthStore.logout(app) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // the device reports a fix in Qingdao
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 36.0671; longitude = 120.3826; time = System.currentTimeMillis() })
        waitFor("青岛市", substring = true)
    }

    @After fun close() = scenario.close()

    /**
     * Counts all matching nodes, so a text shown several times passes instead of failing as a
     * single-node lookup would.
     */
    private fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws on timeout, so a text that never appears fails the test after 15 seconds.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(timeoutMillis = 15_000) { has(text, substring) }

    /**
     * Runs on the main thread and goes through the dispatcher like the system back key, so the
     * app's own back handlers decide the destination.
     */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startsOnHomeWithTheStandInsWeather() {
        waitFor("钓鱼适宜度")
        // The empty substring matches every node with text. Each node's Text property values are
        // flattened into one printed list.
        val texts = compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.mapNotNull { (k, v) -> if (k.name == "Text") v.toString() else null } }
        println("== on screen ==\n" + texts.joinToString("\n"))
        scenario.onActivity { activity ->
            val file = File("target/screenshots/home.png").apply { parentFile!!.mkdirs() }
            // Renders the decor view to a bitmap; the quality value 100 is ignored for PNG.
            file.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }
        // The cache was cleared before launch, so a value here was fetched during this test for
        // the simulated fix.
        assertEquals("青岛市", WeatherCache.data!!.weather.city)
    }

    @Test
    fun bottomTabsOpenTheirScreensAndBackReturnsAsTheBackHandlerSays() {
        compose.onNodeWithText("地图").performClick()
        waitFor("搜索水域名称或钓点编号")
        compose.onNodeWithText("社区").performClick()
        waitFor("我的帖子")
        compose.onNodeWithText("我的").performClick()
        waitFor("登录 / 注册")
        // Login opens from 我的. The first back returns to 我的, and the second goes to home rather
        // than the tab visited before.
        compose.onNodeWithText("登录 / 注册").performClick()
        waitFor("登录", substring = true)
        back()
        waitFor("登录 / 注册")
        back()
        waitFor("钓鱼适宜度")
    }

    @Test
    fun aFishFromAdviceOpensTheMapOnItsNearestSpot() {
        // The link is scrolled into view before the click because it sits below the fold.
        compose.onNodeWithText("查看完整建议 ›").performScrollTo().performClick()
        waitFor("钓鱼建议")
        // Several fish can carry this button; the first is clicked, and the expected toast names
        // whichever fish SpotNavigation recorded.
        compose.onAllNodesWithText("推荐钓点")[0].performScrollTo().performClick()
        waitFor("编号 QD", substring = true)
        assertEquals("已找到最近的${SpotNavigation.targetFish}钓点", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun homeTileBelowTheFoldOpensWithAClick() {
        compose.onNodeWithText("时光机").performScrollTo().performClick()
        waitFor("找野钓点")
    }

    @Test
    fun aSavedSpotsLogFormOpensWithThatSpot() {
        // Written straight into the database singleton the app reads, before the list opens, so
        // the list must show it.
        runBlocking { AppDatabase.getInstance(RuntimeEnvironment.getApplication()).fishingSpotDao()
            .insertSpot(FishingSpotEntity(name = "石老人礁", city = "青岛市", district = "崂山区", latitude = 36.1, longitude = 120.47)) }
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("钓点收藏").performScrollTo().performClick()
        waitFor("石老人礁")
        compose.onAllNodesWithContentDescription("写钓记")[0].performClick()
        waitFor("日期") // the form, with the spot filled in from the database
        waitFor("石老人礁")
    }

    @Test
    fun mapTabShowsTheStructureSpotsAround() {
        compose.onNodeWithText("地图").performClick()
        // the map's effects run while the test idles the main looper
        compose.waitUntil(15_000) { compose.waitForIdle(); spotMarkerRefs.size == 5 }
        // Markers are compared by snippet, which holds the spot number.
        assertEquals((1..5).map { "QD00000$it" }.toSet(), spotMarkerRefs.values.map { it.snippet }.toSet())
    }

    @Test
    fun baitRecommendationShowsTheNearestBaitSpotsCard() {
        compose.onNodeWithText("钓点推荐").performScrollTo().performClick()
        compose.onNodeWithText("开始台钓推荐").performClick()
        waitFor("编号 QD000001") // the only 台钓 spot of 青岛
    }

    @Test
    fun lureRecommendationOfTwoShowsTheTrip() {
        compose.onNodeWithText("钓点推荐").performScrollTo().performClick()
        compose.onNodeWithText("选择路亚数量").performClick()
        // Picks a count of 2; the trip title must then repeat that count.
        compose.onNodeWithText("2").performClick()
        compose.onNodeWithText("确认并进入地图").performClick()
        waitFor("路亚行程 · 2 个钓点")
    }
}
