/*
 * Holds the string keys for extras as compile-time constants. A value is found only when the
 * sender and the receiver use the same constant. The key spellings differ in case and style, so
 * each one must be referenced through its constant rather than retyped.
 */
package pt.xd.kitchendisplay.utils

object IntentExtras {
    const val REFRESH_TIME_SECONDS = "refresh_time_seconds"
    const val DEVICE_CONFIGURATION = "deviceConfiguration"
    const val CURRENT_VIEW_TYPE = "CURRENT_VIEW_TYPE"
    const val STRIKETHROUGH_SELECTION = "STRIKETHROUGH_SELECTION"
    const val STEP_ADVANCE = "STEP_ADVANCE"
    const val STEP_BACK = "STEP_BACK"
    const val NEW_ITEM_KEYS = "NEW_ITEM_KEYS"
    const val ORDER_COMPLETED = "ORDER_COMPLETED"
    const val ORDER_RESTORE = "ORDER_RESTORE"
    const val ALLOW_STEP_CONTROLS = "ALLOW_STEP_CONTROLS"
    const val FULL_COMPLETION = "FULL_COMPLETION"
    const val SELECTED_COOK_ID = "SELECTED_COOK_ID"
    const val SELECTED_COOK_NAME = "SELECTED_COOK_NAME"
    const val DESELECTED_STRUCK_ITEMS = "DESELECTED_STRUCK_ITEMS"
}
