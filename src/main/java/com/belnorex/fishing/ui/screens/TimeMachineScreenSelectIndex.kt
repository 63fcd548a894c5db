/*
 * Returns a callback that writes the given index into selectedIdx when it is run.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

private fun SelectIndex(index: Int, selectedIdx: MutableState<Int>): () -> Unit = { selectedIdx.value = index }
