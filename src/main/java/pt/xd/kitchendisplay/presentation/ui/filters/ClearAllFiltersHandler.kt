/*
 * Turns a call with no arguments into sending the ClearAllFilters event to the view model.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

import pt.xd.kitchendisplay.presentation.viewmodel.FilterViewModel

private class ClearAllFiltersHandler(
    private val viewModel: FilterViewModel
) : () -> Unit {
    override fun invoke() = viewModel.handleEvent(FilterUIEvent.ClearAllFilters)
}
