package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SearchTextChangeAction(
    private val scope: CoroutineScope,
    private val searchText: MutableState<String>,
    private val searchResults: MutableState<List<SearchResult>>,
    private val showSearchResults: MutableState<Boolean>,
) : (String) -> Unit {

    override fun invoke(q: String) {
        searchText.value = q
        // Queries shorter than two characters never search. They only hide the results panel.
        if (q.length >= 2) {
            scope.launch {
                // The search runs on the IO dispatcher. Results are assigned back on the scope's
                // context, and only while q is still the text, so a slower earlier search is dropped.
                val r = withContext(Dispatchers.IO) { smartSearch(q) }
                if (searchText.value != q) return@launch
                searchResults.value = r
                showSearchResults.value = true
            }
        } else {
            showSearchResults.value = false
        }
    }
}
