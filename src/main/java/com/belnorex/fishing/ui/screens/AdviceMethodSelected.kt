/*
 * Records a newly chosen advice method in shared state and saves it to preferences.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.AdviceMethodPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdviceMethodSelected(
    private val scope: CoroutineScope,
    private val adviceMethod: MutableState<String>,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(m: String) {
        adviceMethod.value = m
        // Saving runs in the given scope, so the state changes before the write finishes.
        scope.launch { AdviceMethodPrefs.save(context, m) }
    }
}
