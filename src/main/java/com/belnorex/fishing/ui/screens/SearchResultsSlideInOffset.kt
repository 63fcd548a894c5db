package com.belnorex.fishing.ui.screens

/**
 * Starts the search results one full height above their place, so they slide in from the top.
 */
internal object SearchResultsSlideInOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int = -fullHeight
}
