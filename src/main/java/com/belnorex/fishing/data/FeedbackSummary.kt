package com.belnorex.fishing.data

/**
 * A spot's feedback totals as the server sums them, with the current user's own vote.
 */
data class FeedbackSummary(
    val likes: Long,
    val dislikes: Long,
    val myFeedbacked: Boolean,
    val myAction: String,
    val dimensions: List<FeedbackDim>
)
