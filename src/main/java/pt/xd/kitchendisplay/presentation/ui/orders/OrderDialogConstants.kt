/*
 * Holds the intent extra keys and the integer codes for the dialog's layout choices and for its
 * complete or restore mode.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

object OrderDialogConstants {
    const val PARAMETER_ORDER = "ORDER"
    const val PARAMETER_LAYOUTID = "LAYOUTID"
    const val PARAMETER_MODE = "MODE"

    object Layout {
        const val DEFAULT = 0
        const val GROUPED = 1
        const val STEP_COLUMN = 2
    }

    object Mode {
        const val COMPLETE = 0
        const val RESTORE = 1
    }
}
