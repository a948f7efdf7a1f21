package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.MutableIntState

/** Reports the selected view and closes the dialog. */
private class ViewSelectionDialogConfirm(
  private val onViewSelected: (Int) -> Unit,
  private val onDismiss: () -> Unit,
  private val selectedViewId: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    // The chosen id is reported before onDismiss runs, never after.
    onViewSelected(selectedViewId.intValue)
    onDismiss()
  }
}
