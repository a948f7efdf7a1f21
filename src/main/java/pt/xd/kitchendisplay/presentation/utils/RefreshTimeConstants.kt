package pt.xd.kitchendisplay.presentation.utils

/**
 * Constants for Refresh Time controls (slider and EditText).
 */
object RefreshTimeConstants {
    /** Minimum slider value */
    const val MIN_SECONDS = 1
    /** Slider value used when resetting (same as MIN) */
    const val DEFAULT_SECONDS = MIN_SECONDS
    /** Slider step value */
    const val STEP_SECONDS = 1
    /** Number of intermediate slider steps between MIN and MAX (exclusive) */
    const val SLIDER_STEPS = 0
    /** Maximum allowed value from user input */
    const val MAX_SECONDS = 60
    /** Minimum interval that is actually applied to polling. */
    const val EFFECTIVE_MIN_SECONDS = 8
}
