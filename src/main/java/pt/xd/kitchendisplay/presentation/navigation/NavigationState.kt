/*
 * Carries what the navigation panel needs: its open flag, item-click callback, license and printer
 * texts, and optional printer-dialog state.
 */
package pt.xd.kitchendisplay.presentation.navigation

data class NavigationState(
    val isOpen: Boolean,
    val onNavigationItemClick: (NavigationItem) -> Unit,
    val licenseText: String,
    val printersText: String,
    val isPrinterDialogVisible: Boolean = false,
    val onPrinterDialogDismiss: (() -> Unit)? = null,
    val onPrinterDialogSave: (() -> Unit)? = null
)
