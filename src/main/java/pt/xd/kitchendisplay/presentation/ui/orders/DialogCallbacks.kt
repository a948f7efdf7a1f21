/*
 * Bundles the dialog's click handlers; all but back receive a list of Boolean flags, and both step
 * handlers default to null.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

internal data class DialogCallbacks(
    val onBackClick: () -> Unit,
    val onSelectAllClick: (List<Boolean>) -> Unit,
    val onConfirmClick: (List<Boolean>) -> Unit,
    val onStepBackClick: ((List<Boolean>) -> Unit)? = null,
    val onStepForwardClick: ((List<Boolean>) -> Unit)? = null,
)
