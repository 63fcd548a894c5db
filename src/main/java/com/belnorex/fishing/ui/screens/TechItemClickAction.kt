/*
 * Tap handler for the tech row at index i: unless loading, it selects that row and clears the
 * typed method, so only one choice stands.
 */
package com.belnorex.fishing.ui.screens

private class TechItemClickAction(
    private val i: Int,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val techIndex: androidx.compose.runtime.MutableIntState,
    private val customMethod: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (!loading.value) {
            techIndex.intValue = i
            customMethod.value = ""
        }
    }
}
