/*
 * Builds a spot from the given name and cover plus the location currently held in LocationStore,
 * inserts it through the DAO, and reports success or the exception message by toast.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.db.AppDatabase
import com.belnorex.fishing.data.db.FishingSpotEntity

// 保存钓点（协程）
internal suspend fun saveSpot(
    db: AppDatabase,
    name: String,
    coverUri: String?,
    context: Context
) {
    try {
        // The spot keeps the current city and district; a null cover becomes an empty string.
        val spot = FishingSpotEntity(
            name = name,
            city = LocationStore.city,
            district = LocationStore.effectiveDistrict,
            latitude = LocationStore.lat,
            longitude = LocationStore.lng,
            coverPhotoUri = coverUri ?: ""
        )
        // This suspends until the insert finishes, so the success toast appears only after it
        // returns without throwing.
        db.fishingSpotDao().insertSpot(spot)
        Toast.makeText(context, "钓点已保存", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
