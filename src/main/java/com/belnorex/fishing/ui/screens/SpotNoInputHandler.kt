/*
 * Handles each edit of the spot number field as a one-argument callback, sharing its state holders
 * with VerifySpotNoAction.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 钓点编号输入回调：最长 12，转大写；任何修改后清除已校验结果。 */
internal class SpotNoInputHandler(
    private val spotNoInput: MutableState<String>,
    private val verifySeq: MutableIntState,
    private val spotByNo: MutableState<com.belnorex.fishing.data.SpotMarkerResponse?>,
    private val spotNoCity: MutableState<String>,
    private val spotNoDistrict: MutableState<String>
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Input longer than 12 characters is dropped entirely, so the field keeps its previous
        // value.
        if (input.length <= 12) {
            spotNoInput.value = input.uppercase()
            // Bumping the counter makes any verification still in flight discard its result.
            verifySeq.intValue++
            spotByNo.value = null
            spotNoCity.value = ""
            spotNoDistrict.value = ""
        }
    }
}
