package pt.xd.kitchendisplay.utils

/**
 * Security-related constants.
 */
object SecurityConstants {

    /**
     * Permission required to receive internal app broadcasts.
     */
    const val INTERNAL_BROADCAST_PERMISSION = "pt.xd.kitchendisplay.v2026.permission.RECEIVE_INTERNAL_BROADCAST"
}
