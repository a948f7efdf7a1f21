/*
 * Writes each new search text into the shared state, with no trimming or checks.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class SearchQueryChangeHandler(
    private val searchQuery: MutableState<String>
) {
    operator fun invoke(value: String) {
        searchQuery.value = value
    }
}
