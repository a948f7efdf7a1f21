/*
 * Draws the placeholder row that a lazy list shows when a settings search finds nothing, and
 * repeats the current query in a centred message.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

// Composable para "sem resultados" na pesquisa
internal class SearchNoResultsItem(
    private val searchQuery: MutableState<String>
) {
    /**
     * The function is an extension operator on LazyItemScope, so an instance can be called like a
     * function inside an item block of a lazy list.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Full width and 48 dp of vertical padding make the message span the list and leave room
        // above and below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 48.dp),
            contentAlignment = Alignment.Center
        ) {
            // Reading searchQuery.value here makes the text recompose whenever the query changes,
            // and the query fills the placeholder in the settings_no_results string.
            Text(
                text = stringResource(R.string.settings_no_results, searchQuery.value),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
