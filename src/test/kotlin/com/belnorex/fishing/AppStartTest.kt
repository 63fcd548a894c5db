package com.belnorex.fishing

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * J1 through MainActivity against the stand-in. `startsOnHomeWithTheStandInsWeather` is also the
 * README's start command: it prints what the screen shows and saves target/screenshots/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun start() {
        TestServer.start()
        WeatherCache.clear()
        SpotNavigation.clear()
        LocationStore.apply { city = ""; selectedCity = ""; isManualLocation = false; error = null; lat = 0.0; lng = 0.0; initialized = false }
        val app = RuntimeEnvironment.getApplication()
        runBlocking { AuthStore.logout(app) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // the device reports a fix in Qingdao
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 36.0671; longitude = 120.3826; time = System.currentTimeMillis() })
        waitFor("青岛市", substring = true)
    }

    @After fun close() = scenario.close()

    private fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(timeoutMillis = 15_000) { has(text, substring) }

    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startsOnHomeWithTheStandInsWeather() {
        waitFor("钓鱼适宜度")
        val texts = compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.mapNotNull { (k, v) -> if (k.name == "Text") v.toString() else null } }
        println("== on screen ==\n" + texts.joinToString("\n"))
        scenario.onActivity { activity ->
            val file = File("target/screenshots/home.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }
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
        compose.onNodeWithText("登录 / 注册").performClick()
        waitFor("登录", substring = true)
        back()
        waitFor("登录 / 注册")
        back()
        waitFor("钓鱼适宜度")
    }

    @Test
    fun aFishFromAdviceOpensTheMapWithIt() {
        compose.onNodeWithText("查看完整建议 ›").performScrollTo().performClick()
        waitFor("钓鱼建议")
        compose.onAllNodesWithText("推荐钓点")[0].performScrollTo().performClick()
        waitFor("搜索水域名称或钓点编号")
        // the fish was handed to the map, and the map took it when it opened
        assertNotNull(SpotNavigation.targetFish)
        assertNull(SpotNavigation.consume())
    }
}
