/*
 * Pairs a printer dialog's visibility flag with its dismiss and save handlers.
 */
package pt.xd.kitchendisplay.presentation.ui.main

data class ScaffoldDialogState(
    val isPrinterDialogVisible: Boolean,
    val onPrinterDialogDismiss: () -> Unit,
    val onPrinterDialogSave: () -> Unit
)
