/*
 * Wraps one shared MutableState of dialog flags in small callable classes that can be passed
 * wherever a () -> Unit click handler is expected. Invoking one replaces the state value with a
 * copy in which a single show flag is true. None of these classes ever sets a flag back to false.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

/**
 * Row click handlers that open one of the overlay dialogs. Each sets only its own flag and keeps
 * every other dialog field through copy.
 */
internal class OpenProductionAreaDialog(
    private val dialogState: MutableState<ApplicationSettingsDialogState>
) : () -> Unit {
    override fun invoke() {
        // A new value is assigned rather than a field being changed in place, so readers of this
        // MutableState see the change and recompose. Calling this twice is harmless because the
        // flag is already true.
        dialogState.value = dialogState.value.copy(showProductionAreaDialog = true)
    }
}

internal class OpenLanguageDialog(
    private val dialogState: MutableState<ApplicationSettingsDialogState>
) : () -> Unit {
    override fun invoke() {
        dialogState.value = dialogState.value.copy(showLanguageDialog = true)
    }
}

internal class OpenCompleteOrderDialog(
    private val dialogState: MutableState<ApplicationSettingsDialogState>
) : () -> Unit {
    override fun invoke() {
        dialogState.value = dialogState.value.copy(showCompleteOrderActionDialog = true)
    }
}

internal class OpenTransferActionDialog(
    private val dialogState: MutableState<ApplicationSettingsDialogState>
) : () -> Unit {
    override fun invoke() {
        dialogState.value = dialogState.value.copy(showTransferActionDialog = true)
    }
}

internal class OpenAnulationActionDialog(
    private val dialogState: MutableState<ApplicationSettingsDialogState>
) : () -> Unit {
    override fun invoke() {
        dialogState.value = dialogState.value.copy(showAnulationActionDialog = true)
    }
}
