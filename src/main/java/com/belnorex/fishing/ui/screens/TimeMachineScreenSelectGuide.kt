/*
 * Returns a callback that stores the given fish as the current guide selection.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.FishInfoData

private fun SelectGuide(f: FishInfoData, guideFish: MutableState<FishInfoData?>): () -> Unit = { guideFish.value = f }
