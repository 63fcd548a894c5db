/*
 * Stores one row per caught species within a fishing log; the foreign key ties each row to a
 * fishing_logs id, so deleting that log also deletes its rows.
 */
package com.belnorex.fishing.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "catch_items",
    foreignKeys = [ForeignKey(
        entity = FishingLogEntity::class,
        parentColumns = ["id"],
        childColumns = ["logId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("logId")]
)
data class CatchItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val logId: Long,
    val fishName: String,
    val count: Int,
    val weight: Double,
    val photoUri: String = ""
)
