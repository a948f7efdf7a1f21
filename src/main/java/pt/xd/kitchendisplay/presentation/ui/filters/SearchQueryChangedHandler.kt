/*
 * Wraps each new search text in a SearchQueryChanged event and sends it to the view model.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

import pt.xd.kitchendisplay.presentation.viewmodel.FilterViewModel

private class SearchQueryChangedHandler(
    private val viewModel: FilterViewModel
) : (String) -> Unit {
    override fun invoke(query: String) =
        viewModel.handleEvent(FilterUIEvent.SearchQueryChanged(query))
}
