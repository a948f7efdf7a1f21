package pt.xd.kitchendisplay.presentation.utils

object ArticleTimeThresholds {
    /** Default time thresholds, in minutes. */
    const val DEFAULT_CRITICAL_THRESHOLD_MINUTES = 15
    /**
     * Should stay below the critical value, since critical is checked first and yellow would never
     * show otherwise.
     */
    const val DEFAULT_WARNING_THRESHOLD_MINUTES = 5
}
