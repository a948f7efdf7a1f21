/*
 * Text-change callback that stores every new search query in the shared state and replaces the
 * previous text.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class SearchQueryChangeAction(
            private val searchQuery: MutableState<String>
        ) : (String) -> Unit {
            override fun invoke(query: String) {
                searchQuery.value = query
            }
        }
