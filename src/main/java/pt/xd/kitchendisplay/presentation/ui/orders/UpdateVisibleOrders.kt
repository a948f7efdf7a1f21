/*
 * Wraps fragment.updateVisibleOrders as a no-argument callback that can be passed around as a
 * function value.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

internal class UpdateVisibleOrders(
    private val fragment: ComposeDefaultViewFragment
) : Function0<Unit> {
    override fun invoke() {
        fragment.updateVisibleOrders()
    }
}
