package pt.xd.kitchendisplay.presentation.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import pt.xd.xdmapi.extension.round

/**
 * Formats just the CLOCK_TIME (hours:minutes) from a timestamp.
 */
fun formatOrderClockTime(orderTimeReceived: Long): String {
    // HH is the 24-hour clock, in the device's default time zone.
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(orderTimeReceived))
}

/**
 * Formats the timer display based on the selected timer mode.
 *
 * @param mode The timer mode: "clock", "none", or any other value for the elapsed counter
 * @param orderTimeReceived The timestamp when the order was received
 * @param currentTime The current time in milliseconds
 * @param orderTimeFinished The timestamp when the order was finished (0 if not finished)
 * @return Formatted timer string based on mode
 */
fun formatTimerByMode(
    mode: String,
    orderTimeReceived: Long,
    currentTime: Long,
    orderTimeFinished: Long = 0
): String {
    return when (mode) {
        "clock" -> formatOrderClockTime(orderTimeReceived)
        "none" -> ""
        else -> { // elapsed counter
            // A positive finish timestamp freezes the counter at the finish time. Zero means it
            // keeps counting to now.
            val elapsedTime = if (orderTimeFinished > 0) orderTimeFinished else currentTime
            formatTimer(orderTimeReceived, elapsedTime)
        }
    }
}

fun formatTimer(orderTimeReceived: Long, currentTime: Long): String {
    var elapsedTime = Date(currentTime - orderTimeReceived)

    val tenSeconds: Long = 10000
    // The result is always a whole multiple of 10000 ms, so the display only changes in 10-second
    // steps.
    elapsedTime.time = (elapsedTime.time.toDouble() / tenSeconds).round(1).toLong() * tenSeconds

    // 86,400,000 ms.
    val oneDayInMS: Long = 1000 * 60 * 60 * 24
    val minNumHoursToCounterChange: Long = 3
    val oneHourInMS: Long = 1000 * 60 * 60
    val hourNumberFormat = Locale.getDefault()

    val elapsedTimeText =
        if (elapsedTime.time / oneDayInMS > 1) { //More than 1 day so show only number of days
            if (elapsedTime.time / oneDayInMS > 30) // > 1 month            
                "+30 dias"
            else
                (elapsedTime.time / oneDayInMS).toString() + " dias"
        } else if (elapsedTime.time / oneDayInMS == 1L) {
            (elapsedTime.time / oneDayInMS).toString() + " dia"
        } else if (elapsedTime.time / oneHourInMS >= minNumHoursToCounterChange) {
            (elapsedTime.time / oneHourInMS).toString() + " horas"
        } else if (elapsedTime.time / oneHourInMS >= 1) { //Less than 3 hours but at least 1 hour - format will be HH:MM:SS
            // Minutes and seconds are the remainders after whole hours and minutes, e.g. 7,530,000
            // ms gives "02:05:30".
            String.format(
                hourNumberFormat, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(elapsedTime.time),
                TimeUnit.MILLISECONDS.toMinutes(elapsedTime.time) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedTime.time)),
                TimeUnit.MILLISECONDS.toSeconds(elapsedTime.time) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime.time))

            )
        } else //Less than 1 hour - format will be MM:SS
            String.format(
                hourNumberFormat, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(elapsedTime.time),
                TimeUnit.MILLISECONDS.toSeconds(elapsedTime.time) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime.time))
            );
    return elapsedTimeText
}
