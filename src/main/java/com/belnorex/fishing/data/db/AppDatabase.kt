/*
 * Declares the Room database over four entity tables and keeps one shared instance per process.
 * Opening a version-1 file runs MIGRATION_1_2, which adds the chat table.
 */
package com.belnorex.fishing.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [FishingLogEntity::class, CatchItemEntity::class, FishingSpotEntity::class, ChatMessageEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun fishingLogDao(): FishingLogDao
    abstract fun fishingSpotDao(): FishingSpotDao
    abstract fun chatMessageDao(): ChatMessageDao

    companion object {
        /**
         * Volatile so a thread that skips the lock still sees an instance published by another
         * thread.
         */
        @Volatile private var INSTANCE: AppDatabase? = null
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Column names, types and NOT NULL flags must match ChatMessageEntity exactly, or
                // Room's schema check fails on open after migrating.
                db.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`serverId` INTEGER NOT NULL, `peerId` TEXT NOT NULL, `from` TEXT NOT NULL, `fromNickname` TEXT NOT NULL, `content` TEXT NOT NULL, `msgType` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`serverId`))")
            }
        }
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from
                // building two databases.
                INSTANCE ?: run {
                    val db = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "belnorex_fishing.db"
                    ).addMigrations(MIGRATION_1_2).build()
                    INSTANCE = db
                    db
                }
            }
        }
    }
}
