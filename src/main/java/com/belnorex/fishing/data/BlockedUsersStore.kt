/*
 * Keeps the set of blocked user ids in memory as a StateFlow and mirrors it to a DataStore
 * preference as one comma-joined string. refresh replaces the whole set with the result of
 * fetchBlockedUsers, while addLocal, removeLocal and clear change the set first and then call
 * persist. No method here loads the stored string back into the set.
 */
package com.belnorex.fishing.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private val Context.blockedDataStore: DataStore<Preferences> by preferencesDataStore(name = "belnorex_blocked")

/**
 * 屏蔽用户本地存储
 */
object BlockedUsersStore {
    private const val KEY_IDS = "blocked_ids"

    private val _ids = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = _ids

    // Reads only the in-memory set, so the answer reflects the latest refresh or local edit.
    fun isBlocked(userId: String): Boolean = _ids.value.contains(userId)

    suspend fun refresh(context: Context, token: String?) {
        if (token == null) {
            // A null token empties the in-memory set but returns before writing, so the stored
            // string is left as it was.
            _ids.value = emptySet()
            return
        }
        // A failed fetch is treated as an empty block list
        val users = try {
            fetchBlockedUsers(token)
        } catch (_: Exception) {
            emptyList()
        }
        // Keeps the first element of each pair and drops empty ids, so pairs ("a", …), ("", …),
        // ("a", …) yield {"a"}.
        val set = users.map { it.first }.filter { it.isNotEmpty() }.toSet()
        _ids.value = set
        context.blockedDataStore.edit { prefs ->
            prefs[stringPreferencesKey(KEY_IDS)] = set.joinToString(",")
        }
    }

    suspend fun addLocal(context: Context, userId: String) {
        // Adding an id that is already present leaves the set unchanged, but persist still
        // rewrites the preference.
        _ids.value = _ids.value + userId
        persist(context)
    }

    suspend fun removeLocal(context: Context, userId: String) {
        _ids.value = _ids.value - userId
        persist(context)
    }

    suspend fun clear(context: Context) {
        _ids.value = emptySet()
        persist(context)
    }

    private suspend fun persist(context: Context) {
        context.blockedDataStore.edit { prefs ->
            prefs[stringPreferencesKey(KEY_IDS)] = _ids.value.joinToString(",")
        }
    }
}
