/*
 * Converts between an item's unavailable-until time and an availability index from 0 to 4, and
 * reports a chosen index to the server. Index 0 means available. Indexes 1 to 4 mean windows of
 * three, six, twelve and twenty-four hours from now. changeItemAvailability builds a MobileItem
 * holding only the id and the new state and passes it to NetworkNotificationUtils.
 */
package pt.xd.kitchendisplay.utils

import android.content.Context
import pt.xd.xdmapi.entities.MobileItem

object ItemAvailabilityUtils {

    private const val THREE_HOURS = 3 * 60 * 60 * 1000L
    private const val SIX_HOURS = 6 * 60 * 60 * 1000L
    private const val TWELVE_HOURS = 12 * 60 * 60 * 1000L
    private const val TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000L

    /**
     * A time already past gives 0, or 1 when restrictedAvailability is nonzero. Otherwise the
     * remaining time picks the smallest window that covers it: with four hours left, diff is over
     * three hours but within six, so the result is 2. Anything over twelve hours gives 4.
     */
    fun calculateAvailabilityIndex(unavailableUntil: Long, restrictedAvailability: Int): Int {
        val now = System.currentTimeMillis()
        return when {
            unavailableUntil <= now && restrictedAvailability == 0 -> 0
            unavailableUntil <= now && restrictedAvailability != 0 -> 1
            else -> {
                val diff = unavailableUntil - now
                when {
                    diff <= THREE_HOURS -> 1
                    diff <= SIX_HOURS -> 2
                    diff <= TWELVE_HOURS -> 3
                    else -> 4
                }
            }
        }
    }

    /**
     * Any index outside 1 to 4, including 0, gives 0L, a time already in the past.
     */
    fun calculateUnavailableUntil(index: Int): Long {
        val now = System.currentTimeMillis()
        return when (index) {
            1 -> now + THREE_HOURS
            2 -> now + SIX_HOURS
            3 -> now + TWELVE_HOURS
            4 -> now + TWENTY_FOUR_HOURS
            else -> 0L
        }
    }

    fun changeItemAvailability(cxt: Context, itemId: String, selected: Int) {
        val item = MobileItem()
        item.id = itemId
        // The time offsets match those in calculateUnavailableUntil. A selected value outside 0 to
        // 4 leaves every field but the id unset, and the item is still sent.
        when (selected) {
            0 -> {
                item.setTemporarySaleUnavailability(false)
                item.setUnavailabilityTo(0, false)
                item.unavailableUntil = 0L
            }
            1 -> {
                item.setTemporarySaleUnavailability(true)
                item.setUnavailabilityTo(0, false)
                item.unavailableUntil = System.currentTimeMillis() + THREE_HOURS
            }
            2 -> {
                item.setTemporarySaleUnavailability(true)
                item.setUnavailabilityTo(0, false)
                item.unavailableUntil = System.currentTimeMillis() + SIX_HOURS
            }
            3 -> {
                item.setTemporarySaleUnavailability(true)
                item.setUnavailabilityTo(0, false)
                item.unavailableUntil = System.currentTimeMillis() + TWELVE_HOURS
            }
            4 -> {
                item.setTemporarySaleUnavailability(true)
                item.setUnavailabilityTo(0, false)
                item.unavailableUntil = System.currentTimeMillis() + TWENTY_FOUR_HOURS
            }
        }
        NetworkNotificationUtils.notifyServerItemAvailabilityChange(cxt, item)
    }
}
