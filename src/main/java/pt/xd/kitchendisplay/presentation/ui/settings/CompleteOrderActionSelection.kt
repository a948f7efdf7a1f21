/*
 * Binds one fixed action value to the selection callback and passes that value when invoked.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class CompleteOrderActionSelection(
    private val onActionSelected: (String) -> Unit,
    private val actionValue: String
) : () -> Unit {
    override fun invoke() = onActionSelected(actionValue)
}
