package com.belnorex.fishing.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The property delegate gives one DataStore per process for this store name. Renaming the store
 * ("belnorex_auth", the file on disk) loses saved logins.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "belnorex_auth")
