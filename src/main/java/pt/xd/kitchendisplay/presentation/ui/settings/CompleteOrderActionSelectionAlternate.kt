/*
 * Works like CompleteOrderActionSelection: calls the selection callback with its fixed action
 * value.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class CompleteOrderActionSelectionAlternate(
    private val onActionSelected: (String) -> Unit,
    private val actionValue: String
) : () -> Unit {
    override fun invoke() = onActionSelected(actionValue)
}
