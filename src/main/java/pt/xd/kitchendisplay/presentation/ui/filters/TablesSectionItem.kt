/*
 * Renders the tables filter section as one lazy grid item. The available tables come from
 * uiState.options, and those in uiState.criteria are marked as selected.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

internal class TablesSectionItem(
    private val uiState: FilterUIState,
    private val onEvent: (FilterUIEvent) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        FilterSectionGrid(
            stringResource(id = R.string.filter_advanced_table_card),
            options = uiState.options.tables,
            selectedOptions = uiState.criteria.tables,
            onOptionToggled = { onEvent(FilterUIEvent.TableToggled(it)) }
        )
    }
}
