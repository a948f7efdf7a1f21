/*
 * Passes the fragment's updateAfterCompletion as a () -> Unit callback.
 */
package pt.xd.kitchendisplay.presentation.ui.orders


internal class StepRowUpdateAfterCompletionReference(
    private val receiver: ComposeStepRowViewFragment,
) : () -> Unit {
    override fun invoke() {
        receiver.updateAfterCompletion()
    }
}
