package pt.xd.kitchendisplay.presentation.keyboard

import android.view.KeyEvent
import androidx.annotation.StringRes

import pt.xd.kitchendisplay.R

/**
 * Actions that can be triggered by keyboard input.
 * Each action has a stable string key, a default keycode, and a display name resource.
 */
enum class KeyboardAction(
    val key: String,
    val defaultKeyCode: Int,
    @StringRes val displayNameResId: Int
) {
    // Navigation - mapped to arrow keys
    NAVIGATE_UP("navigate_up", KeyEvent.KEYCODE_DPAD_UP, R.string.keyboard_action_navigate_up),
    /**
     * ActivityKeyboardHandler consumes these four DPAD codes on the main grid even when they are
     * remapped.
     */
    NAVIGATE_DOWN("navigate_down", KeyEvent.KEYCODE_DPAD_DOWN, R.string.keyboard_action_navigate_down),
    NAVIGATE_LEFT("navigate_left", KeyEvent.KEYCODE_DPAD_LEFT, R.string.keyboard_action_navigate_left),
    NAVIGATE_RIGHT("navigate_right", KeyEvent.KEYCODE_DPAD_RIGHT, R.string.keyboard_action_navigate_right),

    // Order actions
    COMPLETE_ORDER("complete_order", KeyEvent.KEYCODE_SPACE, R.string.keyboard_action_complete_order),
    RESTORE_ORDER("restore_order", KeyEvent.KEYCODE_R, R.string.keyboard_action_restore_order),
    OPEN_ORDER("open_order", KeyEvent.KEYCODE_ENTER, R.string.keyboard_action_open_order),
    /**
     * PAGE_UP advances a step and PAGE_DOWN steps back.
     */
    ADVANCE_STEP("advance_step", KeyEvent.KEYCODE_PAGE_UP, R.string.keyboard_action_advance_step),
    STEP_BACK("step_back", KeyEvent.KEYCODE_PAGE_DOWN, R.string.keyboard_action_step_back),

    // UI actions
    OPEN_MENU("open_menu", KeyEvent.KEYCODE_F1, R.string.keyboard_action_open_menu),
    CLOSE_DIALOG("close_dialog", KeyEvent.KEYCODE_ESCAPE, R.string.keyboard_action_close_dialog),
    /**
     * Only forward view cycling has a default key.
     */
    NEXT_VIEW("next_view", KeyEvent.KEYCODE_TAB, R.string.keyboard_action_next_view),
    /**
     * 0 is KeyEvent.KEYCODE_UNKNOWN, so this action has no real default key.
     */
    PREVIOUS_VIEW("previous_view", 0, R.string.keyboard_action_previous_view),

    // Filter actions
    TOGGLE_FILTERS("toggle_filters", KeyEvent.KEYCODE_F, R.string.keyboard_action_toggle_filters),

    // Item toggle
    TOGGLE_ITEM("toggle_item", KeyEvent.KEYCODE_SPACE, R.string.keyboard_action_toggle_item);
}
