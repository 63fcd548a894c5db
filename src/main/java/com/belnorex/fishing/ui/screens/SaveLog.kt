/*
 * Saves one fishing log and its catch rows from the form's states. Each photo URI is persisted
 * first. The location comes from the numbered spot when one is set, and otherwise from
 * LocationStore. The log is inserted to obtain its id, and then one catch row is inserted per item
 * with that id. Success shows a toast and calls onBack; any exception shows its message instead
 * and skips onBack.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.FishCatchItem
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.db.AppDatabase
import com.belnorex.fishing.data.db.CatchItemEntity
import com.belnorex.fishing.data.db.FishingLogEntity

internal suspend fun saveLog(db: AppDatabase, weatherSnapshot: String, context: Context, onBack: () -> Unit, photoUris: MutableState<List<Uri>>, spotByNo: MutableState<SpotMarkerResponse?>, spotNoCity: MutableState<String>, spotNoDistrict: MutableState<String>, date: MutableState<String>, time: MutableState<String>, spotName: MutableState<String>, note: MutableState<String>, editCatches: MutableState<List<FishCatchItem>>) {
    try {
        // Persisting photos comes before any insert, so a failure here ends the save before the
        // database is touched.
        val persistedUrisList = photoUris.value.map { persistPhotoUri(context, it) }
        // city starts at the default and is replaced only by the branches below. district, lat and
        // lng are each assigned exactly once per branch.
        var city = "未知位置"
        val district: String
        val lat: Double
        val lng: Double
        if (spotByNo.value != null) {
            // The fallback order is spot city, then province, then the default. For example, an
            // empty city with province set yields the province.
            city = spotNoCity.value.ifEmpty { spotByNo.value!!.province.ifEmpty { "未知位置" } }
            district = spotNoDistrict.value
            lat = spotByNo.value!!.lat
            lng = spotByNo.value!!.lng
        } else {
            // No spot picked by number: fall back to the device location
            if (LocationStore.address.isNotEmpty()) {
                city = LocationStore.address
            } else if (LocationStore.city.isNotBlank()) {
                city = LocationStore.city + LocationStore.effectiveDistrict
            }
            // Coordinates are taken from LocationStore even when no address or city is known.
            lat = LocationStore.lat
            lng = LocationStore.lng
            district = ""
        }
        // The returned id links each catch row to this log. Photos are stored as one
        // comma-separated string.
        val logId = db.fishingLogDao().insertLog(FishingLogEntity(date = date.value, time = time.value, spotName = spotName.value, city = city, district = district, latitude = lat, longitude = lng, weatherJson = weatherSnapshot, photos = persistedUrisList.joinToString(separator = ","), note = note.value))
        // An empty catch list saves the log with no catch rows.
        for (catchItem in editCatches.value) {
            db.fishingLogDao().insertCatch(CatchItemEntity(logId = logId, fishName = catchItem.fishName, count = catchItem.count, weight = catchItem.weight))
        }
        Toast.makeText(context, "钓记已保存", Toast.LENGTH_SHORT).show()
        onBack()
    } catch (e: Exception) {
        // A null message appears in the toast as the text null.
        Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
