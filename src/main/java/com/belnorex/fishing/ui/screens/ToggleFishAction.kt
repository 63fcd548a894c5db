/*
 * Adds fish to the picked set, or removes it if present, by assigning a new set so readers update.
 * For example, b turns {a} into {a, b}.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleFishAction(
    private val fish: String,
    private val pickedFish: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        pickedFish.value =
            if (pickedFish.value.contains(fish)) pickedFish.value - fish else pickedFish.value + fish
    }
}
