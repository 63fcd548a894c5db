package com.belnorex.fishing.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keep date as "yyyy-MM-dd" and time as "HH:mm" with zero padding; getAllLogs orders on these
 * strings.
 */
@Entity(tableName = "fishing_logs")
data class FishingLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,          // "yyyy-MM-dd" 渔获日期
    val time: String,          // "HH:mm" 起竿时间
    val spotName: String,      // 钓点名
    val city: String,          // 城市
    val district: String,      // 区/钓点区域
    val latitude: Double,
    val longitude: Double,
    val weatherJson: String,   // 天气信息 JSON
    val photos: String,        // 照片 JSON 数组
    val note: String,          // 备注
    val createdAt: Long = System.currentTimeMillis()
)
