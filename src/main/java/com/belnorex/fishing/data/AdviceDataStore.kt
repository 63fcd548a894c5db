package com.belnorex.fishing.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The delegate gives one shared DataStore per process for the "belnorex_advice" file.
 */
internal val Context.adviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "belnorex_advice")
