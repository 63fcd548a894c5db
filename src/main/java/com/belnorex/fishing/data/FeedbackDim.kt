package com.belnorex.fishing.data

/**
 * One feedback dimension of a spot: its status and how many users reported it.
 */
data class FeedbackDim(val dimension: String, val status: String, val count: Long)
