package pt.xd.kitchendisplay.presentation.ui.settings

/**
 * State-mutation callbacks for the overlay dialogs.
 */
internal class OverlayDialogCallbacks(
    val onDialogStateChange: (ApplicationSettingsDialogState) -> Unit,
    val onSettingsStateChange: (ApplicationSettingsState) -> Unit,
    val onPasswordErrorChange: (Boolean) -> Unit,
    val onShowPasswordDialogChange: (Boolean) -> Unit,
    val onShowClearDataConfirmationChange: (Boolean) -> Unit
)
