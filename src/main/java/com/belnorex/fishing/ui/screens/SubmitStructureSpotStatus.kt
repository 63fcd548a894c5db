/*
 * Submits a status for one dimension of a spot marker and stores the returned summary. The
 * feedback dialog closes only when the submission succeeds.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.FeedbackSummary
import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.submitFeedback

suspend fun submitStructureSpotStatus(
    token: String,
    sm: SpotMarkerResponse,
    dimension: String,
    status: String,
    context: Context,
    summary: MutableState<FeedbackSummary?>,
    showFeedbackDialog: MutableState<Boolean>,
) {
    try {
        summary.value = submitFeedback(token, sm.no, sm.lat, sm.lng, sm.type, dimension = dimension, status = status)
        Toast.makeText(context, "状态已提交", Toast.LENGTH_SHORT).show()
        // Reached only if submitFeedback returned, so a failed call leaves the dialog open and the
        // summary unchanged.
        showFeedbackDialog.value = false
    } catch (e: Exception) {
        // Uses a fixed text when the exception carries no message.
        Toast.makeText(context, e.message ?: "提交失败", Toast.LENGTH_LONG).show()
    }
}
