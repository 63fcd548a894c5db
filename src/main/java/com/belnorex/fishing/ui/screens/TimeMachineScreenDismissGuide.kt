/*
 * Returns a callback that clears the selected guide fish by setting the state to null.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.FishInfoData

private fun DismissGuide(guideFish: MutableState<FishInfoData?>): () -> Unit = { guideFish.value = null }
