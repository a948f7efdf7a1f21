package pt.xd.kitchendisplay.presentation.viewmodel

/**
 * Defines the available identification modes for the ticket display.
 */
object IdentificationMode {
    /** Show all available information */
    const val ALL = "all"
    /** Show only table number */
    const val TABLE_ONLY = "table_only"
    /** Show only delivery number */
    const val DELIVERY_NUMBER_ONLY = "delivery_number_only"
    /** Show neither table nor delivery number */
    const val NONE = "none"
}
