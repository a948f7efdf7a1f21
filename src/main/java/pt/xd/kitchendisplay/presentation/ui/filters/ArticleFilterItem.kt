package pt.xd.kitchendisplay.presentation.ui.filters

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

/**
 * [ArticleFilterItem] is a filter grid item.
 * It handles the UI for filtering by articles.
 *
 * @param uiState The current state of the filter UI.
 * @param onEvent A callback to handle filter UI events.
 */
class ArticleFilterItem(
    private val uiState: FilterUIState,
    private val onEvent: (FilterUIEvent) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope){
        val sectionTitle = stringResource(R.string.article)
        val sectionItems = uiState.options.articles
        val selectedItems = uiState.criteria.articles
        // Same role as the order number toggle but as an ArticleToggleHandler instance; remember
        // keyed on onEvent keeps one handler across recompositions until onEvent changes.
        val onItemToggle =
            remember(onEvent) {
                ArticleToggleHandler(onEvent)
            }

        FilterSectionGrid(sectionTitle, sectionItems, selectedItems, onItemToggle)
    }
}
