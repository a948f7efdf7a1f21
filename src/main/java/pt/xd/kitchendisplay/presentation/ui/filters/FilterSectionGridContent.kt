/*
 * Fills a lazy grid with one checkbox item per option and reports taps on an option through
 * onOptionToggled.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items

private class FilterSectionGridContent(
    private val options: List<String>,
    private val selectedOptions: Set<String>,
    private val onOptionToggled: (String) -> Unit
) : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        // Each option string becomes its own grid item. It shows as checked when selectedOptions
        // holds an equal string.
        gridScope.items(options) { option ->
            FilterCheckboxItem(
                option,
                option in selectedOptions,
                // The new checked state is ignored; the option is simply toggled
                { onOptionToggled(option) }
            )
        }
    }
}
