/*
 * Function object that sends StartEvent.DismissViewSelectionDialog to StartActivity's view model
 * each time it is invoked.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import pt.xd.kitchendisplay.presentation.viewmodel.StartEvent

internal class DismissViewSelectionDialogAction(
    private val activity: StartActivity
) : () -> Unit {
    override fun invoke() {
        activity.viewModel.onEvent(StartEvent.DismissViewSelectionDialog)
    }
}
