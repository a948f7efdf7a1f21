/*
 * Passes every FilterUIEvent it is given straight to the view model's handleEvent.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

import pt.xd.kitchendisplay.presentation.viewmodel.FilterViewModel

private class HandleEventReference(
    private val receiver: FilterViewModel
) : (FilterUIEvent) -> Unit {
    override fun invoke(event: FilterUIEvent) = receiver.handleEvent(event)
}
