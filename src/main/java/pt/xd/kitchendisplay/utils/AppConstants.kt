/*
 * Two constants, both 20, named as printer and archived-order limits.
 */
package pt.xd.kitchendisplay.utils

object AppConstants {
    const val PRINTERS_LIMIT = 20
    const val ARCHIVED_ORDERS_LIMIT = 20
}
