/*
 * Stores newly typed method text and sets techIndex to -1, so a typed method replaces any list
 * selection.
 */
package com.belnorex.fishing.ui.screens

private class CustomMethodChangeAction(
    private val customMethod: androidx.compose.runtime.MutableState<String>,
    private val techIndex: androidx.compose.runtime.MutableIntState,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        customMethod.value = newValue
        techIndex.intValue = -1
    }
}
