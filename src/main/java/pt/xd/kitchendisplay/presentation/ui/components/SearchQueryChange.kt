package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.MutableState

/**
 * Stores the text typed in the search field into [searchQuery].
 */
private class SearchQueryChange(private val searchQuery: MutableState<String>) :
    (String) -> Unit {

    override fun invoke(query: String) {
        // Writing the MutableState recomposes everything that reads the query.
        searchQuery.value = query
    }
}
