package com.belnorex.fishing.ui.screens

/**
 * Moves the search results one full height up, so they slide out at the top.
 */
internal object SearchResultsSlideOutOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int = -fullHeight
}
