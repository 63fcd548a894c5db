/*
 * Acts as a () -> Unit callback that dismisses the delete confirmation by setting the shared
 * pending-spot state to null.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.db.FishingSpotEntity

// ── 删除确认对话框关闭回调 ────────────────

internal class ClearDeleteConfirm(
    private val showDeleteConfirmState: MutableState<FishingSpotEntity?>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirmState.value = null
    }
}
