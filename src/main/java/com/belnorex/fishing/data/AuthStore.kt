/*
 * Keeps the signed-in session in memory as two StateFlows and mirrors it to the auth DataStore,
 * one string key per field. init must run first to load the saved token and profile. saveLogin and
 * saveUser update the flows before writing to disk, and logout clears both. Session changes also
 * drive BlockedUsersStore, ChatSocket and the local chat-message table.
 */
package com.belnorex.fishing.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnorex.fishing.data.db.AppDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

object AuthStore {
    private val KEY_TOKEN = stringPreferencesKey("token")
    private val KEY_USER_ID = stringPreferencesKey("user_id")
    private val KEY_PHONE = stringPreferencesKey("phone")
    private val KEY_NICKNAME = stringPreferencesKey("nickname")
    private val KEY_AVATAR = stringPreferencesKey("avatar")
    private val KEY_CREATED_AT = stringPreferencesKey("created_at")

    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token

    private val _user = MutableStateFlow<UserProfile?>(null)
    val user: StateFlow<UserProfile?> = _user
    /**
     * True once any token is held in memory; init never loads an empty saved token, so that case
     * reads as logged out.
     */
    val isLoggedIn: Boolean get() = _token.value != null

    suspend fun init(context: Context) {
        val prefs = context.authDataStore.data.first()
        val tokenVal = prefs[KEY_TOKEN]
        if (!tokenVal.isNullOrEmpty()) {
            _token.value = tokenVal
            // Missing profile fields fall back to empty strings; createdAt falls back to 0 when
            // absent or not a whole number, e.g. "abc" gives 0L.
            _user.value = UserProfile(
                id = prefs[KEY_USER_ID] ?: "",
                phone = prefs[KEY_PHONE] ?: "",
                nickname = prefs[KEY_NICKNAME] ?: "",
                avatar = prefs[KEY_AVATAR] ?: "",
                createdAt = prefs[KEY_CREATED_AT]?.toLongOrNull() ?: 0L
            )
        } else {
            _token.value = null
            _user.value = null
        }
        // Runs on both branches, so a logged-out start also refreshes blocked users, with a null
        // token.
        BlockedUsersStore.refresh(context, _token.value)
    }

    suspend fun saveLogin(context: Context, result: AuthResult) {
        // The flows change before the disk write, so observers see the new session while the edit
        // is still pending.
        _token.value = result.token
        _user.value = result.user
        context.authDataStore.edit { prefs ->
            prefs[KEY_TOKEN] = result.token
            prefs[KEY_USER_ID] = result.user.id
            prefs[KEY_PHONE] = result.user.phone
            prefs[KEY_NICKNAME] = result.user.nickname
            prefs[KEY_AVATAR] = result.user.avatar
            // Saved as text because every key here is a string key; init parses it back with
            // toLongOrNull.
            prefs[KEY_CREATED_AT] = result.user.createdAt.toString()
        }
        BlockedUsersStore.refresh(context, result.token)
    }

    /**
     * Leaves the stored token as it is, so only the current session's profile changes.
     */
    suspend fun saveUser(context: Context, user: UserProfile) {
        _user.value = user
        context.authDataStore.edit { prefs ->
            prefs[KEY_USER_ID] = user.id
            prefs[KEY_PHONE] = user.phone
            prefs[KEY_NICKNAME] = user.nickname
            prefs[KEY_AVATAR] = user.avatar
            prefs[KEY_CREATED_AT] = user.createdAt.toString()
        }
    }

    suspend fun logout(context: Context) {
        _token.value = null
        _user.value = null
        context.authDataStore.edit { it.clear() }
        ChatSocket.close()
        // Clearing the local chat cache is best effort; failures are ignored.
        try {
            val db = AppDatabase.getInstance(context)
            db.chatMessageDao().clearAll()
        } catch (_: Exception) {}
    }
}
