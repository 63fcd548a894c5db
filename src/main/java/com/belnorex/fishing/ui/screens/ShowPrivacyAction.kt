/*
 * Callback that sets the shared showPrivacy state to true when invoked.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

class ShowPrivacyAction(
    private val showPrivacy: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPrivacy.value = true
    }
}
