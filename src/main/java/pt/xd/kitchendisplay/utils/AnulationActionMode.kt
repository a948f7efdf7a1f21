package pt.xd.kitchendisplay.utils

object AnulationActionMode {
    const val SHOW_NOTIFICATION_WITH_LABEL = "show_notification_with_label"
    const val REQUIRE_READING_CONFIRMATION = "require_reading_confirmation"
    const val SHOW_DIRECTLY_WITH_FLAG = "show_directly_with_flag"
    const val REMOVE_ORIGINAL_ON_CANCELLATION_REMOVAL = "remove_original_on_cancellation_removal"

    // Only the label notification and the reading confirmation modes are returned; other values map onto them.
    fun sanitize(value: String?): String = when (value) {
        // A stored flag mode is shown as the label notification, while null, unknown text and the
        // removal mode all fall to reading confirmation.
        SHOW_DIRECTLY_WITH_FLAG -> SHOW_NOTIFICATION_WITH_LABEL
        SHOW_NOTIFICATION_WITH_LABEL -> SHOW_NOTIFICATION_WITH_LABEL
        else -> REQUIRE_READING_CONFIRMATION
    }
}
