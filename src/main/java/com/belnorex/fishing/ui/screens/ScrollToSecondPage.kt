/*
 * Suspending action that animates the captured pager to its second page, index 1. It suspends
 * until the animation finishes or is cancelled.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

internal class ScrollToSecondPage(
    private val pagerState: PagerState
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(1)
    }
}
