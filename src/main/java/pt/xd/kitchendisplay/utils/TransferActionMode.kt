/*
 * String constants for transfer handling modes; sanitize maps any stored value, including null,
 * onto one of three modes.
 */
package pt.xd.kitchendisplay.utils

object TransferActionMode {
    const val REQUIRE_READING_CONFIRMATION = "require_reading_confirmation"
    const val HIDE_TRANSFERS = "hide_transfers"
    const val SHOW_NOTIFICATION_WITH_LABEL = "show_notification_with_label"
    const val SHOW_DIRECTLY_WITH_FLAG = "show_directly_with_flag"

    /**
     * Never returns SHOW_DIRECTLY_WITH_FLAG, which becomes SHOW_NOTIFICATION_WITH_LABEL; null or
     * an unknown string such as "foo" gives REQUIRE_READING_CONFIRMATION.
     */
    fun sanitize(value: String?): String =
        when (value) {
            REQUIRE_READING_CONFIRMATION,
            HIDE_TRANSFERS,
            SHOW_NOTIFICATION_WITH_LABEL,
            -> value
            SHOW_DIRECTLY_WITH_FLAG -> SHOW_NOTIFICATION_WITH_LABEL
            else -> REQUIRE_READING_CONFIRMATION
        }
}
