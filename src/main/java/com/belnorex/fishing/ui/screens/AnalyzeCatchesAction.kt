/*
 * Runs analysis of the selected photos in a coroutine and replaces the edited catch list with the
 * results. The isAnalyzing flag is set before launching and cleared after the attempt, whether it
 * succeeds or throws. On failure the existing list is kept and a toast shows the exception
 * message.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.FishCatchItem
import com.belnorex.fishing.data.analyzeFishCatchWithDoubao

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AnalyzeCatchesAction(
    private val scope: CoroutineScope,
    private val isAnalyzing: MutableState<Boolean>,
    private val context: Context,
    private val photoBitmaps: MutableState<Map<Int, Bitmap>>,
    private val editCatches: MutableState<List<FishCatchItem>>,
) : () -> Unit {
    override fun invoke() {
        isAnalyzing.value = true
        scope.launch {
            try {
                // Sorting by map key fixes the photo order regardless of insertion order: keys {2,
                // 0, 1} are sent in the order 0, 1, 2.
                val bitmaps = photoBitmaps.value.entries.sortedBy { it.key }.map { it.value }
                val fishCatches = analyzeFishCatchWithDoubao(bitmaps)
                editCatches.value = fishCatches.map { it.copy() }
            } catch (e: Exception) {
                Toast.makeText(context, "识别失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
            // This line is reached both after success and after a caught exception.
            isAnalyzing.value = false
        }
    }
}
