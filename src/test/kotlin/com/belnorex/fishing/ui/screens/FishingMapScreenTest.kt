/*
 * Drives FishingMapScreen under Robolectric, with ShadowAMap drawing the map and TestServer
 * answering requests, and checks its layers, spot search, manual pin, spot creation, feedback and
 * navigation intents. Before each test, setUp resets the process-wide singletons: LocationStore,
 * WaterSpotCache, SpotNavigation and AuthStore. Each test then calls open() to compose the screen,
 * and most call feedLocation() to push a GPS fix through the shadow LocationManager. Progress is
 * observed through waitFor, which advances the rule's virtual clock and polls a condition against
 * wall time. Results are read from the waterPolygons, waterLines and spotMarkerRefs collections
 * that the screen fills. The shown flag lets tearDown remove the screen before the rule disposes
 * the activity.
 */
package com.belnorex.fishing.ui.screens

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.belnorex.fishing.ShadowAMap
import com.belnorex.fishing.TestServer
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.CoordTransform
import com.belnorex.fishing.data.LocationHelper
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotNavigation
import com.belnorex.fishing.data.WaterSpotCache
import com.belnorex.fishing.data.apiRegister
import com.belnorex.fishing.data.fetchSpotByNo
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The map against the stand-in (and [ShadowAMap] for the SDK's renderer): GPS fixes at 成都 (锦江, 青龙湖, 兴隆湖) or 青岛 (崂山水库, 团岛湾, 白沙河). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowAMap::class], instrumentedPackages = ["com.amap.api.maps"])
class FishingMapScreenTest {
    // A StandardTestDispatcher runs the screen's coroutines on the main thread, as AndroidUiDispatcher does
    // on a phone (the default test dispatcher resumes them on the IO thread, where a Toast can't be shown).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Counts onOpenAuth callbacks, so a test can check that the login prompt opened once and not
     * again after login.
     */
    private var authOpened = 0

    @Before fun setUp() {
        // The server is started before the singletons are reset and before anything can issue a
        // request.
        TestServer.start()
        // LocationStore outlives a single test, so its fix, initialized flag and manual mode are
        // cleared to keep a previous test's location from leaking in.
        LocationStore.apply { initialized = false; lat = 0.0; lng = 0.0; isManualLocation = false }
        // Cached water areas, GPS spots and pending navigation requests are cleared for the same
        // reason.
        WaterSpotCache.clear(); WaterSpotCache.gpsSpots = emptyList(); SpotNavigation.clear()
        // Every test starts logged out; tests that need an account call login().
        runBlocking { AuthStore.logout(app) }
        // commit() writes feature_guide_shown synchronously before the screen is composed, so the
        // screen already reads true on its first load.
        app.getSharedPreferences("fishing_map", Context.MODE_PRIVATE).edit().putBoolean("feature_guide_shown", true).commit()
    }

    /**
     * Wrapping the screen in this state lets tearDown drop it from composition while the rule is
     * still running.
     */
    private val shown = mutableStateOf(true)
    /**
     * onSpotClick does nothing here; onOpenAuth only increments authOpened.
     */
    private fun open() = rule.setContent { if (shown.value) FishingMapScreen(onOpenAuth = { authOpened++ }, onSpotClick = {}) }

    /** The screen leaves inside the test: state written while it is disposed at the rule's teardown would
     *  leave Compose's snapshot notifier waiting on a main-looper message that Robolectric then drops. */
    @After fun tearDown() { shown.value = false; rule.mainClock.advanceTimeBy(100); rule.waitForIdle() }

    /** A fix through LocationManager, as the phone gives it; LocationHelper names the place via the stand-in. */
    private fun feedLocation(lat: Double = 30.62, lng: Double = 104.10) {
        // Both location permissions are granted before LocationHelper is started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        // GPS must be enabled on the shadow manager, or simulateLocation has no provider listener
        // to reach.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // init and startLocation register the helper's listener before the fix is simulated; in
        // the reverse order the fix would reach no listener.
        LocationHelper.init(app); LocationHelper.startLocation()
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // A 5 m accuracy and the current time make the fix fresh and precise. The default
            // 30.62, 104.10 is the fix whose latitude the manual-pin and user-spot tests assert
            // afterwards.
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    /**
     * Each round advances the virtual main clock by 50 ms, idles, then sleeps 20 ms of real time,
     * so clock-driven effects and background network work both move forward. For example, a
     * condition met on the third round returns after 150 ms of virtual time.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            rule.mainClock.advanceTimeBy(50); rule.waitForIdle()
            if (cond()) return
            // The deadline is checked only after the condition, so the last round still counts;
            // past 10 s of wall time, check throws IllegalStateException.
            check(System.currentTimeMillis() < end) { "condition still not met after 10 s" }
            Thread.sleep(20)
        }
    }
    /**
     * The match is by substring, so text inside a longer label also counts.
     */
    private fun waitText(t: String) = waitFor { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Each call registers a new random 11-digit number starting with 139, so repeated runs rarely
     * reuse an account, and stores the returned login in AuthStore.
     */
    private fun login() = runBlocking { AuthStore.saveLogin(app, apiRegister("139${(10000000..99999999).random()}", "secret1")) }
    /**
     * Targets the one node with a SetText action; the call fails if the screen shows several text
     * fields at once.
     */
    private fun search(q: String) = rule.onNode(hasSetTextAction()).performTextReplacement(q)
    /**
     * The spot sheet is open on return: the result row "· number" was tapped and the detail label
     * "编号 number" appeared.
     */
    private fun openSpot(no: String) {
        search(no); waitText("· $no")
        rule.onNodeWithText("· $no", substring = true).performClick()
        waitText("编号 $no")
    }
    /**
     * A set of area names, so the order of polygons and any repeated names don't affect the
     * assertions.
     */
    private fun names() = waterPolygons.values.map { it.name }.toSet()

    @Test fun areasAndMarkersAroundTheFedLocationByLevel() {
        open(); feedLocation(36.10, 120.40)
        waitFor { waterPolygons.isNotEmpty() && spotMarkerRefs.isNotEmpty() }
        // At the 青岛 fix, only the lake and the bay are polygons.
        assertEquals(setOf("崂山水库", "团岛湾"), names()) // 白沙河 is a river: a line
        assertEquals(1, waterLines.size)
        // Each marker carries the spot number in snippet and the spot name in title; single fails
        // if two markers share the number.
        assertEquals("团岛湾·防波堤", spotMarkerRefs.values.single { it.snippet == "QD000003" }.title)
        // level B holds 白沙河 (nearer) and 团岛湾: the level button cycles through them
        rule.onNodeWithContentDescription("等级检索").performClick()
        rule.onNodeWithText("B 2", substring = true).performClick()
        waitText("白沙河")
        rule.onNodeWithText("B 1/2", substring = true).performClick()
        waitText("团岛湾")
        // After "B级" is tapped, the polygons shrink to 崂山水库 and no line remains, so both level-B
        // waters leave the map.
        rule.onNodeWithText("B级").performClick()
        waitFor { names() == setOf("崂山水库") && waterLines.isEmpty() }
    }

    @Test fun spotNumberFoundAndUnknownRefused() {
        open()
        openSpot("QD000003")
        rule.onNodeWithText("团岛湾·防波堤").assertExists()
        search("ZZ999999")
        // An unknown number gives the empty-result text rather than an error.
        waitText("未找到相关结果")
        // a number cut back below two characters before its search returns: its results stay hidden
        val setText = rule.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsActions.SetText].action!!
        rule.runOnUiThread { setText(AnnotatedString("QD000001")); setText(AnnotatedString("Q")) }
        // Twenty rounds of clock advance plus real sleep give the stale search time to return
        // before the assertion.
        repeat(20) { rule.mainClock.advanceTimeBy(50); rule.waitForIdle(); Thread.sleep(50) }
        rule.onNodeWithText("· QD000001", substring = true).assertDoesNotExist()
    }

    @Test fun manualPinReloadsAreasThenBackToGps() {
        open(); feedLocation()
        waitFor { "青龙湖" in names() }
        openSpot("DG000001") // centres the map on 松山湖
        rule.onNodeWithContentDescription("设为目标").performClick()
        // Manual mode, the cache re-queried with radius 50.0 and the loading text gone must all
        // hold, so names() reads the reloaded areas and not the earlier 成都 ones.
        waitFor { LocationStore.isManualLocation && WaterSpotCache.queryRadius == 50.0 && !isLoading() }
        assertEquals("东莞", LocationStore.manualCity)
        // The store's effective latitude and the cache's query centre both move to the pinned spot
        // at 22.928.
        assertEquals(22.928, LocationStore.effectiveLat, 1e-4)
        assertEquals(22.928, WaterSpotCache.queryLat, 1e-4)
        assertEquals(setOf("松山湖"), names())
        assertEquals("已设为定位: 东莞", ShadowToast.getTextOfLatestToast())
        // "我的位置" leaves manual mode at once, and effectiveLat falls back to the GPS fix of 30.62.
        rule.onNodeWithContentDescription("我的位置").performClick()
        assertFalse(LocationStore.isManualLocation)
        assertEquals(30.62, LocationStore.effectiveLat, 1e-9)
    }

    /**
     * True while the water-data loading text is on screen.
     */
    private fun isLoading() = rule.onAllNodesWithText("加载水系数据…").fetchSemanticsNodes().isNotEmpty()

    @Test fun userSpotNeedsLoginThenIsCreated() {
        open(); feedLocation()
        waitFor { waterPolygons.isNotEmpty() }
        // Logged out, the create button calls onOpenAuth and shows a toast instead of opening the
        // form.
        rule.onNodeWithContentDescription("新建钓点").performClick()
        assertEquals(1, authOpened)
        assertEquals("请先登录后再新建钓点", ShadowToast.getTextOfLatestToast())
        login()
        rule.onNodeWithContentDescription("新建钓点").performClick()
        // Three options are picked by their text before submitting.
        for (t in listOf("南", "路亚", "翘嘴")) rule.onNodeWithText(t).performClick()
        rule.onNodeWithText("提交").performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("钓点创建成功") == true }
        // The new spot number follows the full-width colon in the success toast.
        val no = ShadowToast.getTextOfLatestToast().substringAfter("：")
        waitText("编号 $no")
        val saved = runBlocking { fetchSpotByNo(no) }!!
        assertEquals(30.62, saved.lat, 1e-5) // the pin stood at the map centre, sent back as WGS-84
        // Still 1: the second tap, made while logged in, didn't open auth again.
        assertEquals(1, authOpened)
    }

    @Test fun feedbackSentAndSummaryCounted() {
        login(); open()
        openSpot("CD000003")
        rule.onNodeWithText("反馈").performClick()
        rule.onNodeWithText("浑浊").performClick()
        rule.onNodeWithText("提交状态").performClick()
        // The summary counts this one vote.
        waitText("水况：浑浊（1人）")
        rule.onNodeWithText("关闭").performClick()
        waitFor { rule.onAllNodesWithText("钓点反馈详情").fetchSemanticsNodes().isEmpty() }
        // After the dialog closes, "查看详情" reopens the summary with the same count.
        rule.onNodeWithText("查看详情").performClick()
        waitText("水况：浑浊（1人）")
    }

    @Test fun navigationIntentsAddressTheAmapApp() {
        open(); feedLocation()
        waitFor { waterPolygons.isNotEmpty() }
        openSpot("CD000001")
        rule.onNodeWithContentDescription("导航到此位置").performClick()
        // nextStartedActivity removes the intent from the queue, so the later call reads the route
        // intent and not this one.
        val one = shadowOf(app).nextStartedActivity
        assertEquals("com.autonavi.minimap", one.`package`)
        assertEquals("amapuri", one.data!!.scheme)
        // dlat must equal the GCJ-02 conversion of the spot's WGS-84 latitude 30.642, to 1e-9, so
        // the intent carries converted coordinates.
        assertEquals(CoordTransform.wgs84ToGcj02(30.642, 104.083).first, one.data!!.getQueryParameter("dlat")!!.toDouble(), 1e-9)
        // The open spot, CD000001, becomes the first of three trip stops.
        rule.onNodeWithText("加入路亚").performClick()
        for (no in listOf("CD000003", "CD000004")) { openSpot(no); rule.onNodeWithText("加入路亚").performClick() }
        waitText("路亚行程 · 3 个钓点")
        rule.onNodeWithText("开始导航").performClick()
        assertEquals("已优化导航顺序，绕一圈回家", ShadowToast.getTextOfLatestToast())
        val route = shadowOf(app).nextStartedActivity.data!!
        // With three stops, two are via points joined by "|" and the third is the destination, in
        // the optimised order the toast announces.
        assertEquals("2", route.getQueryParameter("vian"))
        assertEquals("锦江·桥墩|青龙湖·水草区", route.getQueryParameter("vianames"))
        assertEquals("青龙湖·岬角", route.getQueryParameter("dname"))
    }
}
