package pt.xd.kitchendisplay.utils

/**
 * Constants used across ViewModels for StateFlow configurations and other shared settings.
 */
object ViewModelConstants {
    /**
     * Timeout duration for StateFlow subscriptions in milliseconds.
     */
    const val STATE_FLOW_SUBSCRIBE_TIMEOUT = 5000L
}
