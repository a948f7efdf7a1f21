package pt.xd.kitchendisplay.presentation.keyboard

import android.view.KeyEvent

/**
 * Keyboard configuration: the active [KeyboardMode] and a map from
 * action keys to key codes.
 */
data class KeyboardConfig(
    val mode: KeyboardMode = KeyboardMode.KITCHEN,
    val actionToKeyCode: Map<String, Int> = getDefaultConfig(mode),
) {
    /**
     * Returns the key code for the given action.
     *
     * The stored value wins; otherwise [getDefaultKeyCode] for the
     * same [KeyboardConfig.mode] is used.
     *
     * @param action The action to look up.
     * @return The key code.
     */
    fun getKeyCodeForAction(action: KeyboardAction): Int = actionToKeyCode[action.key] ?: getDefaultKeyCode(action, mode)

    /**
     * Returns a copy with [action] bound to [keyCode].
     */
    fun setKeyCodeForAction(
        action: KeyboardAction,
        keyCode: Int,
    ): KeyboardConfig = copy(
        actionToKeyCode = actionToKeyCode.toMutableMap().apply {
            // toMutableMap builds a new map, so the receiver's map is left unchanged and only the
            // copy carries the new binding.
            this[action.key] = keyCode
        },
    )

    companion object {
        /** The actions bound by default in KITCHEN mode. */
        val KITCHEN_DEFAULT_BOUND_ACTIONS: Set<KeyboardAction> = setOf(
            KeyboardAction.COMPLETE_ORDER,
            KeyboardAction.RESTORE_ORDER,
            KeyboardAction.NAVIGATE_LEFT,
            KeyboardAction.NAVIGATE_RIGHT,
        )

        /**
         * KITCHEN-mode default key codes. Actions not listed here
         * default to [KeyEvent.KEYCODE_UNKNOWN].
         */
        private val kitchenOverrides: Map<KeyboardAction, Int> = mapOf(
            KeyboardAction.COMPLETE_ORDER to KeyEvent.KEYCODE_B,
            KeyboardAction.RESTORE_ORDER to KeyEvent.KEYCODE_A,
            KeyboardAction.NAVIGATE_LEFT to KeyEvent.KEYCODE_D,
            KeyboardAction.NAVIGATE_RIGHT to KeyEvent.KEYCODE_E,
            KeyboardAction.OPEN_ORDER to KeyEvent.KEYCODE_B,
            KeyboardAction.ADVANCE_STEP to KeyEvent.KEYCODE_B,
            KeyboardAction.STEP_BACK to KeyEvent.KEYCODE_A,
            KeyboardAction.CLOSE_DIALOG to KeyEvent.KEYCODE_A,
            KeyboardAction.TOGGLE_ITEM to KeyEvent.KEYCODE_B,
        )

        // Holds a key for every action, with KEYCODE_UNKNOWN for unbound ones. A config built from
        // it therefore never reaches the fallback in getKeyCodeForAction.
        fun getDefaultConfig(mode: KeyboardMode = KeyboardMode.KITCHEN): Map<String, Int> = KeyboardAction.entries.associate { action ->
            action.key to getDefaultKeyCode(action, mode)
        }

        /**
         * Returns the default key code for [action] under [mode].
         *
         * Rules:
         * - [KeyboardMode.KITCHEN]: the [kitchenOverrides] entry, or
         *   [KeyEvent.KEYCODE_UNKNOWN] when there is none.
         * - [KeyboardMode.CONVENTIONAL]: the action's own default key code.
         * - [KeyboardMode.CUSTOM]: [KeyEvent.KEYCODE_UNKNOWN] for every action.
         */
        fun getDefaultKeyCode(action: KeyboardAction, mode: KeyboardMode): Int = when (mode) {
            // Several actions share a key here: B is bound to COMPLETE_ORDER, OPEN_ORDER,
            // ADVANCE_STEP and TOGGLE_ITEM, and A to RESTORE_ORDER, STEP_BACK and CLOSE_DIALOG.
            KeyboardMode.KITCHEN -> kitchenOverrides[action] ?: KeyEvent.KEYCODE_UNKNOWN
            KeyboardMode.CONVENTIONAL -> action.defaultKeyCode
            KeyboardMode.CUSTOM -> KeyEvent.KEYCODE_UNKNOWN
        }

        /**
         * Builds a full config from a map, filling in the defaults of
         * [mode] for actions the map does not contain.
         */
        fun fromMap(map: Map<String, Int>, mode: KeyboardMode = KeyboardMode.KITCHEN): KeyboardConfig {
            val defaults = getDefaultConfig(mode).toMutableMap()
            // Stored entries overwrite the defaults. Entries whose key matches no action are kept
            // as they are.
            defaults.putAll(map)
            return KeyboardConfig(mode, defaults)
        }
    }
}
