package pt.xd.kitchendisplay.presentation.keyboard

/**
 * Ordered priority for every [KeyboardAction], expressed as a declared
 * list (earlier entry = higher priority). One priority list per
 * resolution [Context].
 *
 * Each list must contain every [KeyboardAction] exactly once; this is
 * verified when the object is initialised, so adding a new action
 * requires an explicit list update.
 */
object KeyboardActionPriority {

    /**
     * The resolution scopes: [MAIN_GRID] for the main orders grid,
     * [ORDER_DIALOG] for the order dialog.
     */
    enum class Context {
        MAIN_GRID,
        ORDER_DIALOG
    }

    /** Priority lists from highest to lowest. */
    private val MAIN_GRID_ORDER: List<KeyboardAction> = listOf(
        KeyboardAction.NAVIGATE_UP,
        KeyboardAction.NAVIGATE_DOWN,
        KeyboardAction.NAVIGATE_LEFT,
        KeyboardAction.NAVIGATE_RIGHT,
        KeyboardAction.COMPLETE_ORDER,
        KeyboardAction.RESTORE_ORDER,
        KeyboardAction.OPEN_ORDER,
        KeyboardAction.ADVANCE_STEP,
        KeyboardAction.STEP_BACK,
        KeyboardAction.OPEN_MENU,
        KeyboardAction.CLOSE_DIALOG,
        KeyboardAction.NEXT_VIEW,
        KeyboardAction.PREVIOUS_VIEW,
        KeyboardAction.TOGGLE_FILTERS,
        KeyboardAction.TOGGLE_ITEM,
    )

    /**
     * In the dialog, TOGGLE_ITEM and CLOSE_DIALOG rank just below navigation, while on the main
     * grid they sit near the bottom behind the order actions.
     */
    private val ORDER_DIALOG_ORDER: List<KeyboardAction> = listOf(
        KeyboardAction.NAVIGATE_UP,
        KeyboardAction.NAVIGATE_DOWN,
        KeyboardAction.NAVIGATE_LEFT,
        KeyboardAction.NAVIGATE_RIGHT,
        KeyboardAction.TOGGLE_ITEM,
        KeyboardAction.CLOSE_DIALOG,
        KeyboardAction.RESTORE_ORDER,
        KeyboardAction.ADVANCE_STEP,
        KeyboardAction.STEP_BACK,
        KeyboardAction.OPEN_ORDER,
        KeyboardAction.COMPLETE_ORDER,
        KeyboardAction.OPEN_MENU,
        KeyboardAction.NEXT_VIEW,
        KeyboardAction.PREVIOUS_VIEW,
        KeyboardAction.TOGGLE_FILTERS,
    )

    /**
     * Runs on first access to the object. An out-of-sync list throws here, so a missed list update
     * fails on first use rather than silently dropping an action.
     */
    init {
        // Fails fast if either list is out of sync with KeyboardAction.
        verify(Context.MAIN_GRID, MAIN_GRID_ORDER)
        verify(Context.ORDER_DIALOG, ORDER_DIALOG_ORDER)
    }

    /** Highest-priority-first list for [context]. */
    fun orderFor(context: Context): List<KeyboardAction> = when (context) {
        Context.MAIN_GRID -> MAIN_GRID_ORDER
        Context.ORDER_DIALOG -> ORDER_DIALOG_ORDER
    }

    private fun verify(context: Context, order: List<KeyboardAction>) {
        val all = KeyboardAction.entries.toSet()
        val seen = order.toSet()
        // Checked before the set comparison: a list holding every action plus a repeat produces a
        // set equal to all entries and would pass the second check.
        if (seen.size != order.size) {
            throw IllegalStateException(
                "KeyboardActionPriority.$context contains duplicated actions: $order"
            )
        }
        if (seen != all) {
            // Names the actions this context's list leaves out.
            val missing = all - seen
            val extra = seen - all
            throw IllegalStateException(
                "KeyboardActionPriority.$context is out of sync with KeyboardAction " +
                    "(missing=$missing, extra=$extra)"
            )
        }
    }
}
