package pt.xd.kitchendisplay.presentation.ui.settings

/**
 * Dialog state for the settings screen.
 */
data class ApplicationSettingsDialogState(
    val showLanguageDialog: Boolean = false,
    val showProductionAreaDialog: Boolean = false,
    val showOverwritePrintersDialog: Boolean = false,
    val showCompleteOrderActionDialog: Boolean = false,
    val showTransferActionDialog: Boolean = false,
    val showAnulationActionDialog: Boolean = false,
    val pendingAreaId: Int? = null,
)
