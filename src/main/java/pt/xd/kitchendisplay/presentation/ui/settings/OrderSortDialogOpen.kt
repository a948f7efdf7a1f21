/*
 * Click handler that sets the shared order-sort dialog flag to true, so composables reading that
 * state recompose with the dialog shown.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class OrderSortDialogOpen(
    private val showOrderSortDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showOrderSortDialog.value = true
    }
}
