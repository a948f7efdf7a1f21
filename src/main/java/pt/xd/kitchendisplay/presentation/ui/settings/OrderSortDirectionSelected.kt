/*
 * Applies one fixed sort direction through onAscendingSelected, then calls onDismiss, so the
 * dismissal happens only after the choice has been reported.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class OrderSortDirectionSelected(
    private val onAscendingSelected: (Boolean) -> Unit,
    private val value: Boolean,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onAscendingSelected(value)
        onDismiss()
    }
}
