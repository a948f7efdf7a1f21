package pt.xd.kitchendisplay.presentation.utils

import android.content.Context
import pt.xd.kitchendisplay.R

object TimeFormatUtils {

    /**
     * Formats the refresh time in seconds to a readable string format.
     * Uses different formats based on the value:
     * - 1-59 seconds: "X seconds" (singular/plural)
     * - 60+ seconds: the minute format
     */
    fun formatRefreshTime(context: Context, seconds: Int): String {
        // The seconds value both picks the plural form and fills the placeholder, so 1 gives the
        // singular form and 45 the plural. Zero and negative values also take this branch.
        return if (seconds < 60) {
            context.resources.getQuantityString(
                R.plurals.refresh_time_seconds_format,
                seconds,
                seconds
            )
        } else {
            // Every value from 60 up gets the same fixed minute string, with no number in it.
            context.getString(R.string.refresh_time_minute_format)
        }
    }

    /**
     * Clamps a refresh time value to the valid range (1-60 seconds).
     */
    fun clampRefreshTime(seconds: Int): Int {
        // Outside values are pinned to the edges, e.g. 0 becomes 1 and 90 becomes 60.
        return seconds.coerceIn(
            1,
            60
        )
    }

    /**
     * Converts a seconds value to the effective refresh time in seconds.
     * - 1-7 seconds: treated as 8 seconds
     * - 8-60 seconds: treated as is
     */
    fun getEffectiveRefreshTime(seconds: Int): Int {
        return seconds.coerceIn(
            8,
            60
        )
    }

    /**
     * Rounds a float value to the nearest valid refresh time step.
     */
    fun roundToStep(value: Float): Int {
        // toInt truncates toward zero, so 7.9 gives 7; the result always ends up in 1..60.
        return (value / 1).toInt()
            .coerceIn(
                1,
                60
            )
    }
}
