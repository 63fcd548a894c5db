/*
 * Input handler that stores phone text of at most 11 characters. Longer input is dropped, and the
 * previous value stays.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class PhoneInputLimit(
    private val findPhoneState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(phone: String) {
        if (phone.length <= 11) {
            findPhoneState.value = phone
        }
    }
}
