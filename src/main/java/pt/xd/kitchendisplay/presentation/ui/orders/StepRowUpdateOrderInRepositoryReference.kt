/*
 * Lets the fragment's updateOrderInRepository be passed as a no-argument function, and each invoke
 * calls it once.
 */
package pt.xd.kitchendisplay.presentation.ui.orders


/**
 * Bound no-argument reference to updateOrderInRepository.
 */
internal class StepRowUpdateOrderInRepositoryReference(
    private val receiver: ComposeStepRowViewFragment,
) : () -> Unit {
    override fun invoke() {
        receiver.updateOrderInRepository()
    }
}
