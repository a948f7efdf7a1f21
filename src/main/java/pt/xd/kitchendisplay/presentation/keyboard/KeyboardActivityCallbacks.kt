package pt.xd.kitchendisplay.presentation.keyboard

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Operations the keyboard layer asks the hosting screen to perform. Members with a body are
 * optional: getSelectedReceivedOrder defaults to null, and openSelectedOrder,
 * advanceSelectedOrderStep, goBackSelectedOrderStep, moveOrderSelection and activateSelectedOrder
 * default to false. Every other member must be implemented. The smart-connect, sold-out-articles,
 * printer, filter-zones and view-selection dialogs each have a visibility query paired with a
 * dismiss method.
 */
interface KeyboardActivityCallbacks {
    /** Open the side drawer. */
    fun openDrawer()

    /** Close the side drawer. */
    fun closeDrawer()

    /** Returns true when the view selection dialog is currently visible. */
    fun isViewSelectionDialogVisible(): Boolean

    /** Returns true when the smart-connect dialog is currently visible. */
    fun isSmartConnectDialogShowing(): Boolean

    /** Returns true when the sold-out-articles dialog is currently visible. */
    fun isSoldOutArticlesDialogVisible(): Boolean

    /** Returns true when the printer configuration dialog is currently visible. */
    fun isPrinterDialogVisible(): Boolean

    /** Dismiss the smart-connect dialog. */
    fun dismissSmartConnectDialog()

    /** Dismiss the sold-out-articles dialog. */
    fun dismissSoldOutArticlesDialog()

    /** Dismiss the printer configuration dialog. */
    fun dismissPrinterDialog()

    /** Returns true when the filter-zones dialog is currently visible. */
    fun isFilterZonesDialogVisible(): Boolean

    /** Dismiss the filter-zones dialog without changes. */
    fun dismissFilterZonesDialog()

    /** Open the advanced filters dialog. */
    fun openAdvancedFilters()

    /** Called when a view has been selected. */
    fun onViewSelected(viewId: Int)

    /** Get the currently selected view ID. */
    fun getCurrentView(): Int

    /** Select a view by ID. */
    fun selectView(viewId: Int)

    /** Dismiss the view selection dialog. */
    fun dismissViewSelectionDialog()

    /** Get the first received order from the current state. */
    fun getFirstReceivedOrder(): MobileKitchenOrder?

    /** Get the currently selected received order from the main grid, if any. */
    fun getSelectedReceivedOrder(): MobileKitchenOrder? = null

    /** Get the first archived order from the current state. */
    fun getFirstArchivedOrder(): MobileKitchenOrder?

    /** Apply local completion state changes to the UI. */
    fun applyLocalCompletionFromUi(order: MobileKitchenOrder, isFullCompletion: Boolean)

    /** Restore an order from archived to received state. */
    fun restoreOrder(order: MobileKitchenOrder)

    /** Whether focus is currently on the main orders grid (not in a dialog). */
    fun isMainOrdersAreaActive(): Boolean

    /** Open the selected order card. */
    fun openSelectedOrder(): Boolean = false

    /** Advance the selected order to its next step. */
    fun advanceSelectedOrderStep(): Boolean = false

    /** Move to the previous step on the selected order. */
    fun goBackSelectedOrderStep(): Boolean = false

    /** Move the main-grid selection in [direction]. */
    fun moveOrderSelection(direction: OrderSelectionManager.Direction): Boolean = false

    /** Activate the highlighted order card. */
    fun activateSelectedOrder(): Boolean = false
}
