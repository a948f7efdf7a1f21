/*
 * Renders the zones filter section as one lazy grid item. The available zones come from
 * uiState.options, and those in uiState.criteria are marked as selected.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

internal class ZonesSectionItem(
    private val uiState: FilterUIState,
    private val onEvent: (FilterUIEvent) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        FilterSectionGrid(
            stringResource(id = R.string.zones),
            options = uiState.options.zones,
            selectedOptions = uiState.criteria.zones,
            onOptionToggled = { onEvent(FilterUIEvent.ZoneToggled(it)) }
        )
    }
}
