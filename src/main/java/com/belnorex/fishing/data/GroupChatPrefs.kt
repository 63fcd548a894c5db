/*
 * Saves the last region as adcode and name in the group-chat DataStore and reads it back. Both
 * keys are written in one edit, and loading takes one snapshot and returns null if no adcode
 * exists or reading throws.
 */
package com.belnorex.fishing.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

object GroupChatPrefs {

    private const val KEY_REGION = "last_region"
    private const val KEY_REGION_NAME = "last_region_name"

    suspend fun saveLastRegion(context: Context, adcode: String, name: String) {
        context.groupchatDataStore.edit { prefs ->
            prefs[stringPreferencesKey(KEY_REGION)] = adcode
            prefs[stringPreferencesKey(KEY_REGION_NAME)] = name
        }
    }

    suspend fun loadLastRegion(context: Context): Pair<String, String>? {
        return try {
            val prefs = context.groupchatDataStore.data.first()
            val adcode = prefs[stringPreferencesKey(KEY_REGION)]
            // An empty adcode counts as absent, so a stored name is never returned without an
            // adcode.
            if (adcode.isNullOrEmpty()) {
                null
            } else {
                val name = prefs[stringPreferencesKey(KEY_REGION_NAME)] ?: ""
                Pair(adcode, name)
            }
        } catch (_: Exception) {
            null
        }
    }

}
