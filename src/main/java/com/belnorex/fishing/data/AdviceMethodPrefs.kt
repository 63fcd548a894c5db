/*
 * Stores the chosen advice method as one string preference in the shared advice DataStore; load
 * reads the latest stored value back and falls back to TAIWAN.
 */
package com.belnorex.fishing.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

object AdviceMethodPrefs {
    private const val KEY_METHOD = "advice_method"

    const val TAIWAN = "taiwan"
    const val LURE = "lure"

    suspend fun load(context: Context): String {
        // Both a missing key and any exception while reading give TAIWAN, so callers always get a
        // method string.
        return try {
            context.adviceDataStore.data.first()[stringPreferencesKey(KEY_METHOD)] ?: TAIWAN
        } catch (_: Exception) {
            TAIWAN
        }
    }

    suspend fun save(context: Context, method: String) {
        context.adviceDataStore.edit { it[stringPreferencesKey(KEY_METHOD)] = method }
    }
}
