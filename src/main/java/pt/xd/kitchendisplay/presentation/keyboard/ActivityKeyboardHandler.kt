/*
 * Sends key-down events from the Activity to a KeyboardEventHandler, which uses this class as its
 * action target and the main-grid action priority order. Each KeyboardAction is then routed to
 * KeyboardActivityCallbacks. Unmapped arrow keys are still consumed while the main orders area is
 * active, so the Activity does not react to them.
 */
package pt.xd.kitchendisplay.presentation.keyboard

import android.util.Log
import android.view.KeyEvent

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Maps keyboard actions on the main orders grid to activity callbacks.
 */
class ActivityKeyboardHandler(
    private val configManager: KeyboardConfigManager,
    private val callbacks: KeyboardActivityCallbacks
) : KeyboardActionHandler {

    /**
     * Built while this object is being constructed and passed `this` as its action handler, so
     * onKeyboardAction calls land in this class.
     */
    private val keyboardEventHandler = KeyboardEventHandler(
        configManager,
        this,
        KeyboardActionPriority.orderFor(KeyboardActionPriority.Context.MAIN_GRID)
    )

    /**
     * Handles key down events from the Activity.
     * Returns true if the event was consumed by this handler.
     */
    fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // With the keyboard disabled, nothing is consumed and the Activity keeps its default key
        // handling.
        if (!configManager.isKeyboardEnabled()) return false
        // A null event skips action mapping but still reaches the arrow-key check below.
        if (event != null && keyboardEventHandler.handleKeyEvent(event)) {
            return true
        }
        // Arrow keys are consumed while the main orders area is active
        return isArrowKey(keyCode) && callbacks.isMainOrdersAreaActive()
    }

    // ==================== KeyboardActionHandler Implementation ====================

    override fun onKeyboardAction(action: KeyboardAction): Boolean {
        // The when is exhaustive over the enum, so adding a KeyboardAction needs a branch here.
        // TOGGLE_ITEM has the same default key as COMPLETE_ORDER (SPACE), but here it returns
        // false, so it is never consumed on the main grid.
        return when (action) {
            KeyboardAction.NAVIGATE_UP -> handleNavigationAction(OrderSelectionManager.Direction.UP)
            KeyboardAction.NAVIGATE_DOWN -> handleNavigationAction(OrderSelectionManager.Direction.DOWN)
            KeyboardAction.NAVIGATE_LEFT -> handleNavigationAction(OrderSelectionManager.Direction.LEFT)
            KeyboardAction.NAVIGATE_RIGHT -> handleNavigationAction(OrderSelectionManager.Direction.RIGHT)
            KeyboardAction.OPEN_ORDER -> callbacks.openSelectedOrder()
            KeyboardAction.COMPLETE_ORDER -> handleCompleteOrderAction()
            KeyboardAction.RESTORE_ORDER -> handleRestoreOrderAction()
            KeyboardAction.ADVANCE_STEP -> callbacks.advanceSelectedOrderStep()
            KeyboardAction.STEP_BACK -> callbacks.goBackSelectedOrderStep()
            // Opening the menu and the filters always counts as handled.
            KeyboardAction.OPEN_MENU -> { callbacks.openDrawer(); true }
            KeyboardAction.CLOSE_DIALOG -> handleCloseDialogAction()
            KeyboardAction.NEXT_VIEW -> handleViewNavigationAction(forward = true)
            KeyboardAction.PREVIOUS_VIEW -> handleViewNavigationAction(forward = false)
            KeyboardAction.TOGGLE_FILTERS -> { callbacks.openAdvancedFilters(); true }
            KeyboardAction.TOGGLE_ITEM -> false
        }
    }

    /**
     * Returns true whenever the main area is active, even if moveOrderSelection reports no move,
     * so presses at the grid edge are still consumed. The moved flag and the selected key are only
     * logged.
     */
    private fun handleNavigationAction(direction: OrderSelectionManager.Direction): Boolean {
        val mainActive = callbacks.isMainOrdersAreaActive()
        Log.d(TAG, "handleNavigationAction dir=$direction mainActive=$mainActive")
        if (!mainActive) { return false }
        val moved = callbacks.moveOrderSelection(direction)
        val key = OrderSelectionManager.selectedKey.value
        Log.d(TAG, "moveOrderSelection dir=$direction moved=$moved selectedKey=$key")
        return true
    }

    /**
     * Uses the selected received order if there is one, otherwise the first received order.
     * Returns false only when both are null, so the key then passes on.
     */
    private fun handleCompleteOrderAction(): Boolean {
        val sel = callbacks.getSelectedReceivedOrder()
        val target = sel ?: callbacks.getFirstReceivedOrder()
        if (target == null) return false
        callbacks.applyLocalCompletionFromUi(target, true)
        return true
    }

    /**
     * Ignores the grid selection and restores whatever order getFirstArchivedOrder returns.
     */
    private fun handleRestoreOrderAction(): Boolean {
        val restoreCandidate = callbacks.getFirstArchivedOrder()
        if (restoreCandidate != null) {
            callbacks.restoreOrder(restoreCandidate)
            return true
        }
        return false
    }

    /**
     * Closes at most one dialog per press, checked in fixed order: view selection, sold-out
     * articles, printer, smart connect, filter zones. Otherwise it falls back to closing the
     * drawer, which always returns true, so CLOSE_DIALOG is always consumed.
     */
    private fun handleCloseDialogAction(): Boolean {
        if (tryCloseViewSelectionDialog()) return true
        if (tryCloseSoldOutArticlesDialog()) return true
        if (tryClosePrinterDialog()) return true
        if (tryCloseSmartConnectDialog()) return true
        if (tryCloseFilterZonesDialog()) return true
        return tryCloseDrawer()
    }

    private fun tryCloseViewSelectionDialog(): Boolean = if (callbacks.isViewSelectionDialogVisible()) { callbacks.dismissViewSelectionDialog(); true } else false

    private fun tryCloseSoldOutArticlesDialog(): Boolean = if (callbacks.isSoldOutArticlesDialogVisible()) { callbacks.dismissSoldOutArticlesDialog(); true } else false

    private fun tryClosePrinterDialog(): Boolean = if (callbacks.isPrinterDialogVisible()) { callbacks.dismissPrinterDialog(); true } else false

    private fun tryCloseSmartConnectDialog(): Boolean = if (callbacks.isSmartConnectDialogShowing()) { callbacks.dismissSmartConnectDialog(); true } else false

    private fun tryCloseFilterZonesDialog(): Boolean = if (callbacks.isFilterZonesDialogVisible()) { callbacks.dismissFilterZonesDialog(); true } else false

    private fun tryCloseDrawer(): Boolean { callbacks.closeDrawer(); return true }

    /**
     * Calls selectView before onViewSelected, both with the same index.
     */
    private fun handleViewNavigationAction(forward: Boolean): Boolean {
        val currentView = callbacks.getCurrentView()
        val nextView = getAdjacentView(currentView, forward)
        callbacks.selectView(nextView)
        callbacks.onViewSelected(nextView)
        return true
    }

    companion object {
        private const val TAG = "KdsKeyboard"

        fun isArrowKey(keyCode: Int): Boolean {
            return keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        }
        
        /**
         * Cycle of view indices that NEXT_VIEW and PREVIOUS_VIEW walk through.
         */
        private val VIEW_ORDER = listOf(0, 1, 2, 3, 4)
        
        /**
         * Wraps around both ends. Forward from 4 gives (4+1)%5=0. Backward from 0 gives
         * (0-1+5)%5=4. A value not in the list, such as 7, has indexOf -1 and is treated as index
         * 0, so forward gives 1 and backward gives 4.
         */
        fun getAdjacentView(current: Int, forward: Boolean): Int {
            val currentIndex = VIEW_ORDER.indexOf(current).takeIf { it >= 0 } ?: 0
            val nextIndex = if (forward) {
                (currentIndex + 1) % VIEW_ORDER.size
            } else {
                (currentIndex - 1 + VIEW_ORDER.size) % VIEW_ORDER.size
            }
            return VIEW_ORDER[nextIndex]
        }
    }
}
