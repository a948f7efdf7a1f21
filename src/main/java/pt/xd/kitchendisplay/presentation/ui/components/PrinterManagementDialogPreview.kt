package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable

/** Preview of the printer management dialog with a no-op dismiss callback. */
internal val printerManagementDialogPreview: @Composable () -> Unit = {
    PrinterManagementDialog({})
}
