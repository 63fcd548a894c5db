/*
 * Persists the last chosen region code and name through GroupChatPrefs; any Exception from the
 * save is caught and ignored.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import com.belnorex.fishing.data.GroupChatPrefs

private suspend fun saveRegion(context: Context, adcode: String, name: String) {
    try {
        GroupChatPrefs.saveLastRegion(context, adcode, name)
    } catch (e: Exception) {
    }
}
