/*
 * Fetches advice for the effective city and the fish and method held in MasterResultStore, stores
 * it there, then calls onGenerate; a second failure sets the error text instead.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.MasterResultStore
import com.belnorex.fishing.data.fetchMasterAdvice

// Requests the advice up to twice; the error is shown only after the last failed attempt
internal suspend fun fetchAndGenerate(
    onGenerate: () -> Unit,
    generateError: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    var succeeded = false
    var attempt = 1
    // attempt takes the values 1 then 2, so at most two requests are made.
    while (attempt < 3) {
        try {
            val advice = fetchMasterAdvice(LocationStore.effectiveCity, MasterResultStore.selectedFish, MasterResultStore.selectedMethod)
            MasterResultStore
                .advice = advice
            onGenerate()
            succeeded = true
            break
        } catch (e: Exception) {
            // A first failure is silent and leaves loading true while the retry runs.
            if (attempt >= 2) {
                generateError.value =
                    "获取方案失败: " + e.message + "，请自行填入目标鱼种，使用钓法"
                MasterResultStore.advice = null
                loading.value = false
            }
        }
        attempt++
    }
    // On success this function leaves loading true.
    if (!succeeded) loading.value = false
}
