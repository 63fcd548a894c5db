/*
 * Serves as the confirm callback for deleting a spot: it starts the database delete in the given
 * scope and closes the confirmation.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.db.AppDatabase
import com.belnorex.fishing.data.db.FishingSpotEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── 删除确认按钮：删除钓点并关闭确认框 ─────────────────────────

internal class DeleteSpotAction(
    private val scope: CoroutineScope,
    private val db: AppDatabase,
    private val spot: FishingSpotEntity,
    private val showDeleteConfirmState: MutableState<FishingSpotEntity?>
) : () -> Unit {
    override fun invoke() {
        scope.launch { db.fishingSpotDao().deleteSpot(spot) }
        // This runs as soon as launch returns, before the delete completes, so the dialog closes
        // at once.
        showDeleteConfirmState.value = null
    }
}
