/*
 * Click handler that stores its fixed dir as the picked direction, replacing any earlier choice.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class PickDirectionAction(
    private val dir: String,
    private val pickedDirection: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        pickedDirection.value = dir
    }
}
