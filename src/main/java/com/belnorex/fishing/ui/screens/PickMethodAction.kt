/*
 * Click handler that stores its fixed method as the picked method, replacing any earlier choice.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class PickMethodAction(
    private val method: String,
    private val pickedMethod: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        pickedMethod.value = method
    }
}
