/*
 * Composes HomeScreen, AdviceScreen and WeatherDetailScreen under Robolectric against TestServer,
 * and checks that weather and advice follow the current fix or the picked city. reset clears
 * WeatherCache, SpotNavigation and LocationStore, grants location permissions and initialises
 * LocationHelper. Tests then either seed a stored fix with at() or start LocationHelper and push a
 * GPS fix with fix(). Results are read from the composed text through has and waitFor, and from
 * the WeatherCache and SpotNavigation singletons that the screens fill.
 */
package com.belnorex.fishing.ui.screens

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.belnorex.fishing.Route
import com.belnorex.fishing.TestServer
import com.belnorex.fishing.data.AdviceMethodPrefs
import com.belnorex.fishing.data.LocationHelper
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotNavigation
import com.belnorex.fishing.data.WeatherCache
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Home, Advice and WeatherDetail against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeAdviceWeatherTest {
    @get:Rule val compose = createComposeRule()
    /**
     * A getter, so every use reads the application of the running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Latitude and longitude pairs; the tide test relies on qingdao being coastal and chengdu
     * inland.
     */
    private val qingdao = 36.0671 to 120.3826
    private val chengdu = 30.5728 to 104.0668

    @Before fun reset() {
        TestServer.start()
        WeatherCache.clear()
        SpotNavigation.clear()
        // Every LocationStore field the screens read is reset, including error and initialized, so
        // no test inherits another test's city or fix.
        LocationStore.apply { city = ""; selectedCity = ""; isManualLocation = false; error = null; lat = 0.0; lng = 0.0; initialized = false }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        LocationHelper.init(context)
    }

    /** A stored fix, as LocationHelper leaves it after a round. */
    private fun at(p: Pair<Double, Double>, name: String) = LocationStore.apply { lat = p.first; lng = p.second; city = name; initialized = true }

    /**
     * The fix reaches only a listener that LocationHelper.startLocation has already registered, so
     * tests start location before calling this.
     */
    private fun fix(p: Pair<Double, Double>) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = p.first; longitude = p.second; time = System.currentTimeMillis() })
    }

    /**
     * With substring false, the node text must match exactly.
     */
    private fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws once 10 s pass without the text.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(timeoutMillis = 10_000) { has(text, substring) }

    @Test
    fun homeShowsTheWeatherOfTheLocatedCityAndRelocates() {
        var route: Route? = null
        compose.setContent { HomeScreen({ route = it }, {}) }
        LocationHelper.startLocation()
        fix(qingdao)
        waitFor("青岛市", substring = true)
        // Humidity and wind are checked against whatever the server returned, read back from
        // WeatherCache.
        val w = WeatherCache.data!!.weather
        compose.onNodeWithText("${w.humidity}%").assertExists()
        compose.onNodeWithText("${w.windLevel}级").assertExists()
        compose.onNodeWithText("查看天气-潮汐-流速预报").performScrollTo().performClick()
        // route keeps only the latest Route passed to the callback.
        assertEquals(Route.WeatherDetail, route)
        compose.onNodeWithText("时光机").performScrollTo().performClick()
        assertEquals(Route.TimeMachine, route)

        compose.onNodeWithContentDescription("重新定位").performScrollTo().performClick()
        fix(chengdu)
        waitFor("成都市", substring = true)
        // The stored city has no 市 suffix, although the screen shows "成都市".
        assertEquals("成都", LocationStore.city)
    }

    @Test
    fun switchingToLureRefetchesAndANewScreenRemembersIt() {
        // Starts from the TAIWAN method saved in prefs, so the first analysis has no 路亚 methods.
        runBlocking { AdviceMethodPrefs.save(context, AdviceMethodPrefs.TAIWAN) }
        at(chengdu, "成都")
        var shown by mutableStateOf(true)
        // Toggling shown removes HomeScreen and adds it back, which gives a new screen that must
        // restore the saved method.
        compose.setContent { if (shown) HomeScreen({}, {}) }
        compose.waitUntil(10_000) { WeatherCache.analysis != null && has("当前推荐", substring = true) }
        assertTrue(WeatherCache.analysis!!.methods.none { it.name.startsWith("路亚") })

        compose.onNodeWithText("路亚").performClick()
        // Once the refetch lands, every method name starts with 路亚.
        compose.waitUntil(10_000) { WeatherCache.analysis!!.methods.all { it.name.startsWith("路亚") } }
        waitFor("当前推荐：${WeatherCache.analysis!!.currentBestFish.name}", substring = true)

        shown = false
        compose.waitForIdle()
        shown = true
        // assertIsSelected is retried until it passes, because the saved method is loaded
        // asynchronously after the screen appears.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("路亚").assertIsSelected() }.isSuccess }
        assertEquals(AdviceMethodPrefs.LURE, runBlocking { AdviceMethodPrefs.load(context) })
    }

    @Test
    fun adviceListsMethodsAndHookTipsAndFindsSpotsForTheBestFish() {
        at(chengdu, "成都")
        var route: Route? = null
        compose.setContent { AdviceScreen({}, { route = it }) }
        compose.waitUntil(10_000) { WeatherCache.analysis != null && has("推荐钓法") }
        val an = WeatherCache.analysis!!
        // Every method in the analysis must appear by its exact name.
        assertTrue(an.methods.isNotEmpty() && an.methods.all { has(it.name) })
        compose.onNodeWithText(an.hookTips).assertExists()
        compose.onNodeWithText("${an.todayBestFish.rate}%").assertExists()
        compose.onNodeWithText(an.bestPeriods.morning).assertExists()

        // Only the first "推荐钓点" node is tapped; it routes to Map and leaves today's best fish in
        // SpotNavigation.
        compose.onAllNodesWithText("推荐钓点")[0].performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(Route.Map, route)
        assertEquals(an.todayBestFish.name, SpotNavigation.consume())
    }

    @Test
    fun weatherDetailShowsTideChartsForACoastalCityOnly() {
        at(qingdao, "青岛")
        var screen by mutableIntStateOf(0)
        // key(screen) lets the test rebuild WeatherDetailScreen by incrementing screen, so the new
        // screen fetches for the new city.
        compose.setContent { key(screen) { WeatherDetailScreen {} } }
        waitFor("潮汐高度 (m)")
        assertTrue(WeatherCache.data!!.tideHourly.isNotEmpty())

        // The cache is cleared before switching to 成都, so the wait below can only pass on inland
        // data.
        WeatherCache.clear()
        at(chengdu, "成都")
        screen++
        compose.waitUntil(10_000) { WeatherCache.data != null && has("逐时温度") }
        assertTrue(!has("潮汐高度 (m)") && !has("今日潮汐与潮流"))
    }

    @Test
    fun noLocationAndNoCityShowsTheErrorAndRetryFetchesAPickedCity() {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With both providers off, LocationHelper can get no fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        compose.setContent { HomeScreen({}, {}) }
        LocationHelper.startLocation()
        // Advances the main looper by 16 s, so delayed location work scheduled within that span
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        compose.waitUntil(10_000) { has("重试") }
        // the weather and advice requests fail at the same time; either one's message may come first
        assertTrue(has("无法获取城市信息") || has("城市信息为空"))
        compose.onNodeWithText("重新定位").assertExists()
        // The failed fetch left nothing in the cache.
        assertTrue(WeatherCache.data == null)

        // With selectedCity set, retry fetches for that city even though there is still no fix.
        LocationStore.selectedCity = "成都" // picked by hand; retry then fetches it
        compose.onNodeWithText("重试").performClick()
        waitFor("成都市", substring = true)
        assertTrue(!has("重试"))
    }
}
