/*
 * Checks the DAOs of the app's database instance. A log with catches is saved, read and deleted
 * together with its catches. Spots list newest first by createdAt. The chat cache keeps only the
 * most recent ids per peer.
 */
package com.belnorex.fishing.data

import androidx.test.core.app.ApplicationProvider
import com.belnorex.fishing.data.db.AppDatabase
import com.belnorex.fishing.data.db.CatchItemEntity
import com.belnorex.fishing.data.db.ChatMessageEntity
import com.belnorex.fishing.data.db.FishingLogEntity
import com.belnorex.fishing.data.db.FishingSpotEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * The same singleton the app uses, so rows from other tests may be present. Assertions pick
     * rows by id or look only at the first entries.
     */
    private val db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext())

    @Test
    fun logWithCatchesIsSavedReadAndDeletedWithItsCatches() = runBlocking {
        val dao = db.fishingLogDao()
        // insertLog returns the new row id, which links each catch to this log.
        val id = dao.insertLog(FishingLogEntity(date = "2026-12-01", time = "06:30", spotName = "东湖", city = "武汉",
            district = "洪山区", latitude = 30.55, longitude = 114.37, weatherJson = "{}", photos = "", note = "晨钓"))
        dao.insertCatch(CatchItemEntity(logId = id, fishName = "鲫鱼", count = 3, weight = 0.9))
        dao.insertCatch(CatchItemEntity(logId = id, fishName = "鲤鱼", count = 1, weight = 2.5))
        val log = dao.getAllLogs().first().single { it.id == id }
        assertEquals("东湖", log.spotName)
        // Counts add up across catches: 3 + 1 = 4.
        assertEquals(4, dao.getCatchByLogId(id).sumOf { it.count })
        dao.deleteLog(log)
        assertEquals(null, dao.getLogById(id))
        // The catches are gone even though only the log was deleted.
        assertEquals(0, dao.getCatchByLogId(id).size)
    }

    @Test
    fun spotsAreListedNewestFirst() = runBlocking {
        val dao = db.fishingSpotDao()
        dao.insertSpot(FishingSpotEntity(name = "老码头", city = "武汉", district = "江岸区", latitude = 30.6, longitude = 114.3, createdAt = 1000))
        dao.insertSpot(FishingSpotEntity(name = "新桥下", city = "武汉", district = "江岸区", latitude = 30.6, longitude = 114.3, createdAt = 2000))
        assertEquals(listOf("新桥下", "老码头"), dao.getAllSpots().first().map { it.name }.take(2))
    }

    @Test
    fun chatCacheKeepsTheNewestPerPeer() = runBlocking {
        val dao = db.chatMessageDao()
        dao.upsertAll((1L..5L).map { ChatMessageEntity(serverId = it, peerId = "a", content = "m$it") })
        dao.upsertAll(listOf(ChatMessageEntity(serverId = 100, peerId = "b")))
        // getRecentIds with 2 gives the two newest ids, 4 and 5; deleteOld removes the rest of
        // peer a's rows.
        dao.deleteOld("a", dao.getRecentIds("a", 2))
        assertEquals(listOf(4L, 5L), dao.getByPeer("a").map { it.serverId })
        // Peer b's row is untouched by a's cleanup.
        assertEquals(1, dao.getByPeer("b").size)
    }
}
