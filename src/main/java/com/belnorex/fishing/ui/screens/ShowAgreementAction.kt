/*
 * Callback that sets the shared showAgreement state to true when invoked.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

class ShowAgreementAction(
    private val showAgreement: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAgreement.value = true
    }
}
