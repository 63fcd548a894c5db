/*
 * Declares the Context-bound preferences DataStore named belnorex_groupchat, which GroupChatPrefs
 * reads and writes.
 */
package com.belnorex.fishing.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.groupchatDataStore by preferencesDataStore(name = "belnorex_groupchat")
