/*
 * Deletes one user spot in the background on click and reports the outcome through shared Compose
 * state. Deleting is set before the launch and cleared in finally, whether the call succeeds or
 * throws.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnorex.fishing.data.deleteUserSpot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteClickAction(
    private val scope: CoroutineScope,
    private val tokenState: State<String?>,
    private val deleting: MutableState<Boolean>,
    private val targetNo: String,
    private val context: Context,
    private val deletingNo: MutableState<String?>,
    private val loadTrigger: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Without a token the click does nothing.
        val token = tokenState.value ?: return
        deleting.value = true
        scope.launch {
            try {
                deleteUserSpot(token, targetNo)
                deletingNo.value = null
                loadTrigger.intValue++
            } catch (e: Exception) {
                // On failure deletingNo stays set, so the target remains pending.
                Toast.makeText(context, e.message ?: "删除失败", Toast.LENGTH_SHORT).show()
            } finally {
                deleting.value = false
            }
        }
    }
}
