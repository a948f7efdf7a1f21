/*
 * Holds one immutable snapshot of screen state, and as a data class it is changed through copy(),
 * which keeps every field not named.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

/**
 * The defaults give the first state: view 0, FAB shown, every dialog hidden and no error message.
 */
data class StartUiState(
    val currentView: Int = 0,
    val showInfoCard: Boolean = false,
    val showFab: Boolean = true,
    val isPrinterDialogVisible: Boolean = false,
    val isViewSelectionDialogVisible: Boolean = false,
    val isSoldOutArticlesDialogVisible: Boolean = false,
    val shouldReconnect: Boolean = false,
    val showCompletedOrders: Boolean = false,
    val stepHeaderLeft: Boolean = false,
    val swapTimeTable: Boolean = false,
    val isClientModeActive: Boolean = false,
    val errorMessage: String? = null
)
