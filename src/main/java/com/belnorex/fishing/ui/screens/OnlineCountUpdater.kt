/*
 * Stores an online count only when it belongs to this updater's region; counts for other regions
 * are ignored.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableIntState

private class OnlineCountUpdater(
    private val region: String,
    private val onlineCount: MutableIntState,
) : (String, Int) -> Unit {
    override fun invoke(regionCode: String, online: Int) {
        if (regionCode == region) onlineCount.intValue = online
    }
}
