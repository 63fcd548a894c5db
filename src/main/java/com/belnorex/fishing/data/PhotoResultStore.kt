package com.belnorex.fishing.data

/**
 * Holds the latest photo analysis result, its error and loading state
 * in memory.
 */
object PhotoResultStore {
    /**
     * Null until a result is assigned; this single object keeps it in memory.
     */
    var analysis: PhotoAnalysis? = null
    var error: String? = null
    var loading: Boolean = false
}
