/*
 * Resets the search UI when called: it empties the query, hides the results panel and drops any
 * stored results.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearSearchAction(
    private val searchText: MutableState<String>,
    private val showSearchResults: MutableState<Boolean>,
    private val searchResults: MutableState<List<SearchResult>>,
) : () -> Unit {

    override fun invoke() {
        searchText.value = ""
        showSearchResults.value = false
        searchResults.value = emptyList()
    }
}
