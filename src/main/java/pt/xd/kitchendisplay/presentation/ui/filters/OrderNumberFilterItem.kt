package pt.xd.kitchendisplay.presentation.ui.filters

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

/**
 * [OrderNumberFilterItem] is a filter grid item.
 * It handles the UI for filtering by order numbers.
 *
 * @param uiState The current state of the filter UI.
 * @param onEvent A callback to handle filter UI events.
 */
class OrderNumberFilterItem(
    private val uiState: FilterUIState,
    private val onEvent: (FilterUIEvent) -> Unit
) {
    @Composable
    operator fun invoke( item: LazyGridItemScope) {

        val sectionTitle = stringResource(R.string.filter_advanced_order_number)
        val sectionItems = uiState.options.orderNumbers
        val selectedItems = uiState.criteria.orderNumbers
        // Remembered with onEvent as the key, so FilterSectionGrid gets the same callback instance
        // across recompositions, and a new one only when a different onEvent arrives.
        val onItemToggle: (String) -> Unit =
            remember(onEvent) {
                { onEvent(FilterUIEvent.OrderNumberToggled(it)) }
            }

        FilterSectionGrid(sectionTitle, sectionItems, selectedItems, onItemToggle)
    }
}
