/*
 * Handles a view selection in two steps: it first calls StartActivity.selectedView, then sends
 * StartEvent.ViewSelected with the same index to the view model.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import pt.xd.kitchendisplay.presentation.viewmodel.StartEvent

internal class ViewSelectedHandler(
    private val activity: StartActivity
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        activity.selectedView(index)
        activity.viewModel.onEvent(StartEvent.ViewSelected(index))
    }
}
