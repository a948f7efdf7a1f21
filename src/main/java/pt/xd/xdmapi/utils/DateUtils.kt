package pt.xd.xdmapi.utils

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar.*
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * dateMaskFormat needs at least 8 characters: short input is padded from it and then cut into
 * dd/mm/yyyy by formatSlashes.
 */
class DateUtils(private val dateMaskFormat: String, private val simpleDateFormat: SimpleDateFormat) {
    private var currentString = ""
    private val cal = getInstance()

    companion object {
        private val utcFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

        // The formatter is fixed to UTC, and Locale.US keeps the digits ASCII whatever the device
        // locale is.
        fun getCurrentUtcTimestamp() = utcFormat.format(Date(System.currentTimeMillis()))!!
    }

    /*
    * Add the mask automatically to the Text change listener
    * with the help of the Date format mask
    */
    fun dateMaskWatcher(sequence: CharSequence): Pair<String, Int>? {
        // return if equals nothing to avoid infinity loop
        if (sequence.toString() == currentString) return null

        // remove the mask for calc cursor position
        val cleanString = cleanSequenceSlashes(sequence.toString())
        // Only digits are compared, so a typed slash never counts as a change.
        val cleanCurrentString = cleanSequenceSlashes(currentString)

        // detect cursor position
        val cursorPosition = calculateCursorPosition(cleanString.length, cleanString, cleanCurrentString)

        // setup date var or clean up
        val cleanStringLength = cleanString.length
        // Eight or more digits are range-checked and re-padded. Only the first eight are kept
        // after formatSlashes.
        currentString =  if(cleanStringLength < 8 ) addDateMaskToString(cleanString)
        else formatDateFields(cleanString)
        currentString = formatSlashes(currentString)

        return Pair<String, Int>(currentString, cursorPosition)
    }

    private fun addDateMaskToString(cleanString: String) = cleanString + dateMaskFormat.substring(cleanString.length)

    private fun formatSlashes(cleanString: String): String {
        // get the day and month with mask String
        val day =  cleanString.substring(0,2)
        val month =  cleanString.substring(2,4)
        // get the year
        val year =  cleanString.substring(4,8)

        // return with slashes
        return "%s/%s/%s".format(day, month, year)
    }

    /**
     * Drops everything but digits. Dots are removed by the second alternative.
     */
    private fun cleanSequenceSlashes(sequenceString: String) = sequenceString
        .replace("[^\\d.]|\\.".toRegex(), "")

    /**
     * One slash is added from 2 digits on, and two from 4 on. For example, 5 digits give cursor 7,
     * after "dd/mm/y".
     */
    private fun calculateCursorPosition(stringLength: Int, cleanString: String, cleanCurrentString: String): Int {
        // Fix for pressing delete next to a forward slash
        // In this mask the slash must be counted to ignore it
        var cursorPosition = stringLength
        var i = 2
        while (i <= stringLength && i < 6) {
            cursorPosition++
            i += 2
        }

        // if current text equals cleaned new text, move position backward by 1 cursor
        // otherwise keep position
        if (cleanString == cleanCurrentString) cursorPosition--

        // check if cursor position is lesser than 0
        if (cursorPosition < 0) cursorPosition = 0

        return cursorPosition
    }

    private fun formatDateFields(cleanString: String) : String {
        try {
            // split the fields by day, month and year, to reformat them
            var day = cleanString.substring(0, 2).toInt()
            var mon = cleanString.substring(2, 4).toInt()
            var year = cleanString.substring(4, 8).toInt()

            mon = if (mon < 1) 1
            else if (mon > 12) 12
            else mon
            cal.set(DAY_OF_MONTH, 1)
            cal.set(MONTH, mon - 1)
            year = if (year < 1900) 1900
            else if (year > 2100) 2100
            else year
            cal.set(YEAR, year)
            // The day is only capped from above. For example, "00139999" becomes month 12, year
            // 2100, day 00, giving "00122100".
            day = if (day > cal.getActualMaximum(DAY_OF_MONTH)) cal.getActualMaximum(DAY_OF_MONTH)
            else day
            return "%02d%02d%02d".format(day, mon, year)
        } catch (e: Exception) {
            // Do nothing. Invalid dates will not be formatted.
        }
        return cleanString
    }

    fun parseDate(date: String): Date? {
        // This sets the passed formatter to strict parsing for every later use of it.
        simpleDateFormat.isLenient = false

        if(!isDateValid(date))
            return null

        try {
            // The round trip rejects input the pattern would pad differently, so only the exact
            // formatted form parses.
            if(simpleDateFormat.format(simpleDateFormat.parse(date)!!).toString() == date)
                return simpleDateFormat.parse(date)
        } catch (igonre: Exception) {
        }
        return null
    }

    private fun isDateValid(date: String): Boolean {
        var isValid: Boolean

        simpleDateFormat.isLenient = false

        try {
            // The equals result is ignored. Validity here means only that parsing did not throw.
            simpleDateFormat.format(simpleDateFormat.parse(date)!!).equals(date)
            isValid = true
        } catch (e: Exception) {
            isValid = false

            val localizedMessage = e.localizedMessage
            if (localizedMessage != null) Log.e("MyDateException", localizedMessage)
        }
        return isValid
    }
}
