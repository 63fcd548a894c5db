/*
 * Calls the data functions directly against StubServer, one test per area. The areas are weather
 * and tides, advice, water spots, accounts, token refusal, user spots and feedback, posts, private
 * chat with blocks, and group chat over GroupChatSocket. Tests register fresh users with random
 * phone numbers so they don't collide on the server's accounts. at() moves LocationStore before
 * calls that take no coordinates. Failures are checked by message substring through assertFails.
 */
package com.belnorex.fishing.data

import com.belnorex.fishing.TestServer
import com.belnorex.fishing.ui.screens.putToCos
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data functions of FishingApi.kt against the running stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * 139 followed by 8 random digits, 11 in all. A clash with an earlier registration is unlikely
     * but not impossible.
     */
    private fun newPhone() = "139" + (1..8).map { Random.nextInt(10) }.joinToString("")
    private suspend fun newUser(name: String = "") = apiRegister(newPhone(), "secret1", name)

    /**
     * Also clears both city fields so no earlier test's city is left beside the new coordinates.
     */
    private fun at(lat: Double, lng: Double) {
        LocationStore.lat = lat; LocationStore.lng = lng
        LocationStore.city = ""; LocationStore.selectedCity = ""
    }

    /**
     * fail() throws AssertionError, which is not an Exception, so a block that doesn't throw
     * escapes the catch and fails the test. An empty message matches any exception, since every
     * string contains "". An exception with a null message fails on the !!.
     */
    private suspend fun assertFails(message: String, block: suspend () -> Unit) {
        try { block(); fail("no error") } catch (e: Exception) { assertTrue(e.message, e.message!!.contains(message)) }
    }

    @Before fun start() = TestServer.start()

    @Test
    fun weatherWithTidesForACoastalCityOnly() = runBlocking {
        at(36.07, 120.38)
        assertEquals("青岛", reverseGeocode(36.07, 120.38))
        // Qingdao coordinates must give tides both inside forecast days and hourly. The Chengdu
        // coordinates after it give a forecast whose days all lack tide entries.
        val coastal = fetchWeatherData()
        assertEquals("青岛市", coastal.weather.city)
        assertTrue(coastal.forecast.any { it.tideEntries.isNotEmpty() } && coastal.tideHourly.isNotEmpty())
        at(30.66, 104.06)
        val inland = fetchWeatherData()
        assertTrue(inland.forecast.isNotEmpty() && inland.forecast.all { it.tideEntries.isEmpty() })
    }

    @Test
    fun adviceMasterAndTimeMachineComeFromTheCitysWeather() = runBlocking {
        at(30.66, 104.06)
        val advice = fetchFishingAdvice("成都", AdviceMethodPrefs.LURE)
        assertTrue(advice.methods.isNotEmpty() && advice.todayBestFish.name.isNotEmpty())
        val options = fetchFishMethods("成都")
        val fish = options.localFish.first().name
        val plan = fetchMasterAdvice("成都", fish, options.fishingMethods.first().name)
        assertTrue(plan.technique.isNotEmpty() && plan.baitSuggestion.baits.isNotEmpty())
        // The time machine returns exactly seven entries.
        assertEquals(7, fetchTimeMachine().size)
        // An unknown method name must throw; the empty pattern accepts any message.
        assertFails("") { fetchFishingAdvice("成都", "nonsense") }
    }

    @Test
    fun waterSpotsMarkersAndSpotNumbers() = runBlocking {
        val areas = fetchWaterSpots(36.07, 120.38, 20.0)
        // Each area needs a level from S to C and at least one coordinate.
        assertTrue(areas.isNotEmpty() && areas.all { it.level in setOf("S", "A", "B", "C") && it.coords.isNotEmpty() })
        assertTrue(fetchSpotMarkers(36.07, 120.38, 20.0).isNotEmpty())
        val spot = fetchSpotByNo("QD000001")
        assertEquals("QD000001", spot?.no)
        assertTrue(spot!!.name.isNotEmpty())
        // An unknown number yields null rather than an exception.
        assertNull(fetchSpotByNo("QD999999"))
    }

    @Test
    fun accountLifecycle() = runBlocking {
        val phone = newPhone()
        val reg = apiRegister(phone, "secret1", "老王")
        assertEquals("老王", apiLogin(phone, "secret1").user.nickname)
        // The wrong-password error must mention 密码.
        assertFails("密码") { apiLogin(phone, "wrong-pw") }
        assertEquals("新名", apiUpdateProfile(reg.token, nickname = "新名").nickname)
        assertEquals("新名", apiGetProfile(reg.token).nickname)
        assertFails("原密码错误") { changePassword(reg.token, "bad-old", "secret2") }
        // After the change, the new password logs in.
        changePassword(reg.token, "secret1", "secret2")
        apiLogin(phone, "secret2")
        deleteAccount(reg.token)
        // A deleted account's login error mentions 注销.
        assertFails("注销") { apiLogin(phone, "secret2") }
    }

    @Test
    fun missingTokenIsRefused() = runBlocking {
        // An empty token is refused with a message containing 401.
        assertFails("401") { apiGetMyUserSpots("") }
        assertFails("") { publishPost("", "hi", emptyList()) }
    }

    @Test
    fun userSpotsAndFeedback() = runBlocking {
        val me = newUser()
        // createUserSpot returns the spot's number, which later identifies it for feedback and
        // deletion.
        val no = createUserSpot(me.token, 36.08, 120.39, "东", "路亚", listOf("鲈鱼"), "山东省")
        createUserSpot(me.token, 36.09, 120.40, "西", "台钓", listOf("黑鲷"), "山东省")
        // Exactly 2, because the user is fresh.
        assertEquals(2, apiGetMyUserSpots(me.token).total)
        val summary = submitFeedback(me.token, no, 36.08, 120.39, type = "user", action = "like")
        assertEquals(1L, summary.likes)
        // The summary read back without a token shows the same single like.
        assertEquals(1L, fetchFeedbackSummary(no, 36.08, 120.39)?.likes)
        submitFeedbackMessage(me.token, "地图很好用")
        assertFails("") { submitFeedbackMessage(me.token, "") }
        deleteUserSpot(me.token, no)
        assertEquals(1, apiGetMyUserSpots(me.token).total)
    }

    @Test
    fun postsLikesCommentsAndUploads() = runBlocking {
        val me = newUser("发帖人")
        val other = newUser()
        val (key, putUrl) = getUploadTicket(me.token, "jpg")
        // Uploads bytes to the URL from the ticket; the post then lists the ticket's key as its
        // image.
        putToCos(putUrl, byteArrayOf(-1, -40, -1, -32, 1, 2, 3))
        val post = publishPost(me.token, "今天爆护", listOf(key))
        assertEquals(listOf(key), post.images)
        repeat(3) { publishPost(me.token, "第${it}条", emptyList()) }
        // With four posts made, this page call returns two.
        assertEquals(2, fetchMyPosts(me.token, 2, 2).size)
        assertTrue(fetchCommunityFeed(other.token, 1, 50).any { it.id == post.id })
        // The pair is the liked state and the new like count.
        assertEquals(true to 1, togglePostLike(other.token, post.id))
        addCommunityComment(other.token, post.id, "恭喜")
        assertEquals("恭喜", fetchCommunityComments(post.id).single().content)
        val detail = fetchPostDetail(other.token, post.id)!!
        assertTrue(detail.myLiked && detail.commentsCount == 1 && detail.nickname == "发帖人")
        // A second toggle by the same user unlikes, back to zero.
        assertEquals(false to 0, togglePostLike(other.token, post.id))
    }

    @Test
    fun privateChatConversationsAndBlocks() = runBlocking {
        val aPhone = newPhone()
        val a = apiRegister(aPhone, "secret1", "甲")
        val b = newUser("乙")
        // The pair's first element is the found user's id.
        assertEquals(a.user.id, findUserByPhone(b.token, aPhone).first)
        assertFails("") { findUserByPhone(b.token, "13000000000") }
        assertTrue(sendChatMessage(b.token, a.user.id, "在吗") > 0)
        assertEquals(listOf("在吗"), fetchChatMessages(a.token, b.user.id).map { it.content })
        assertEquals(b.user.id, fetchConversations(a.token).single().peerId)
        blockUser(a.token, b.user.id)
        assertEquals(listOf(b.user.id), fetchBlockedUsers(a.token).map { it.first })
        // While a blocks b, b's message to a is refused.
        assertFails("") { sendChatMessage(b.token, a.user.id, "还在吗") }
        unblockUser(a.token, b.user.id)
        assertTrue(fetchBlockedUsers(a.token).isEmpty())
        reportContent(a.token, "user", b.user.id, b.user.id, "骚扰")
        // An unknown content type is rejected.
        assertFails("") { reportContent(a.token, "nothing", "1") }
    }

    @Test
    fun groupRegionsMessagesAndTheGroupSocket() = runBlocking {
        val me = newUser("群友")
        // Regions are walked by adcode from province to city to district, starting from the
        // province whose name contains 山东.
        val qingdao = fetchGroupCities(fetchGroupProvinces().first { it.name.contains("山东") }.adcode).first()
        val district = fetchGroupDistricts(qingdao.adcode).first()
        assertNotNull(fetchGroupRegionByLocation(36.07, 120.38))
        val joined = CountDownLatch(1)
        val got = CountDownLatch(1)
        var online = 0
        // Callbacks are set before connect, so the join goes out as soon as the socket connects.
        GroupChatSocket.onConnected = { GroupChatSocket.join(district.adcode) }
        GroupChatSocket.onJoined = { _, n -> online = n; joined.countDown() }
        GroupChatSocket.onGroupMessage = { if (it.content == "有人夜钓吗") got.countDown() }
        GroupChatSocket.connect(me.token)
        assertTrue(joined.await(10, TimeUnit.SECONDS))
        // This user is alone in the district, so one is online.
        assertEquals(1, online)
        GroupChatSocket.sendMessage(district.adcode, "有人夜钓吗")
        assertTrue(got.await(10, TimeUnit.SECONDS))
        assertEquals("有人夜钓吗", fetchGroupMessages(me.token, district.adcode).last().content)
        assertEquals(1, fetchGroupOnline(district.adcode))
        // another account's token replaces the socket while the old one is still handing on a message:
        // the old socket's close, read after that, leaves the new one connected
        val handing = CountDownLatch(1)
        val handed = CountDownLatch(1)
        val reopened = CountDownLatch(1)
        // The handler blocks the thread delivering 换号 until handed is released, keeping the old
        // socket busy while the new one connects.
        GroupChatSocket.onGroupMessage = { if (it.content == "换号") { handing.countDown(); handed.await(10, TimeUnit.SECONDS) } }
        GroupChatSocket.onConnected = { reopened.countDown() }
        GroupChatSocket.sendMessage(district.adcode, "换号")
        assertTrue(handing.await(10, TimeUnit.SECONDS))
        GroupChatSocket.connect(newUser("群友二").token)
        assertTrue(reopened.await(10, TimeUnit.SECONDS))
        handed.countDown()
        // Polls for about a second that the old socket's late close never marks the new connection
        // as disconnected.
        repeat(10) { Thread.sleep(100); assertTrue(GroupChatSocket.isConnected()) }
        GroupChatSocket.close()
        assertFalse(GroupChatSocket.isConnected())
    }
}
