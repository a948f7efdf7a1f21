/*
 * Sends the pending ids to onConfirm as a list sorted in ascending order, so {5, 2, 9} arrives as
 * [2, 5, 9].
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class MultiSelectPickerConfirmAction(
    private val onConfirm: (List<Int>) -> Unit,
    private val pendingSelection: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(pendingSelection.value.toList().sorted())
    }
}
