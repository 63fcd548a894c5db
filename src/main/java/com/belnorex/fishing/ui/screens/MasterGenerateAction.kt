/*
 * Handles the generate click: it resolves the fish and method names, shows a toast if either is
 * empty, and otherwise saves both to MasterResultStore and launches fetchAndGenerate in the given
 * scope.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.FishOption
import com.belnorex.fishing.data.MasterResultStore
import com.belnorex.fishing.data.MethodOption

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.collections.getOrNull

internal class MasterGenerateAction(
    private val fishList: List<FishOption>,
    private val techList: List<MethodOption>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val generateError: MutableState<String?>,
    private val customFish: MutableState<String>,
    private val fishIndex: MutableIntState,
    private val customMethod: MutableState<String>,
    private val techIndex: MutableIntState,
    private val onGenerate: () -> Unit,
) : () -> Unit {
	override fun invoke() {
		// loading and the error are reset first; the toast path clears loading again, while the
		// launch path leaves loading to the fetch.
		loading.value = true
		generateError.value = null
		// Non-blank typed text wins; otherwise the list entry at the index is used, and an index
		// of -1 or out of range gives an empty name.
		val fishName = customFish.value.takeIf { it.isNotBlank() }
			?: fishList.getOrNull(fishIndex.intValue)?.name.orEmpty()
		val methodName = customMethod.value.takeIf { it.isNotBlank() }
			?: techList.getOrNull(techIndex.intValue)?.name.orEmpty()
		if (fishName.isNullOrBlank() || methodName.isBlank()) {
			Toast.makeText(context, "请填入目标鱼种和钓法", Toast.LENGTH_SHORT).show()
			loading.value = false
		} else {
			// These are written before the launch because fetchAndGenerate reads them from the
			// store.
			MasterResultStore.selectedFish = fishName
			MasterResultStore.selectedMethod = methodName
			scope.launch { fetchAndGenerate(onGenerate, generateError, loading) }
		}
	}
}
