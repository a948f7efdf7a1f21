/*
 * Wraps a state holder as a callback that stores whatever printer flag list it is given, with no
 * checks on its length or contents.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.MutableState

internal class SetEditablePrinterStates(
    private val editablePrinterStates: MutableState<List<Boolean>>
) : (List<Boolean>) -> Unit {
    override fun invoke(printerStates: List<Boolean>) {
        editablePrinterStates.value = printerStates
    }
}
