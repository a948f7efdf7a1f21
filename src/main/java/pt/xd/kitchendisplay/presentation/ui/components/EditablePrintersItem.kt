/*
 * Draws one printer checkbox row in a lazy list and reports each toggle as a whole new list of
 * printer flags.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class EditablePrintersItem(
    private val items: List<Any>,
    private val onPrinterStatesChange: (List<Boolean>) -> Unit,
    private val printerStates: List<Boolean>
) {
    @Composable
    fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int
    ) {
        @Suppress("UNCHECKED_CAST")
        val isEnabled = items[index] as Boolean
        // Printers are shown numbered from one, so index 0 is labelled printer 1.
        PrinterCheckboxItem(
            printerNumber = index + 1,
            isEnabled = isEnabled,
            onCheckedChange = { checked ->
                val newPrinterStates = printerStates.toMutableList()
                newPrinterStates[index] = checked
                onPrinterStatesChange(newPrinterStates)
            }
        )
    }
}
