/*
 * Gson adapter that turns JSON timestamps into epoch milliseconds. Numbers pass through unchanged.
 * Strings are read as UTC ISO date-times. Null, blank, unparseable or other tokens all become 0.
 * Writing emits 0 as JSON null, so 0 means "no time" in both directions.
 */
package pt.xd.kitchendisplay.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class IsoDateToLongAdapter : TypeAdapter<Long>() {
    // A zero timestamp is written as JSON null
    override fun write(out: JsonWriter, value: Long?) {
        if (value == null || value == 0L) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    /**
     * Other token types are consumed with skipValue so that the reader stays positioned on the
     * next value, and they are read as 0.
     */
    override fun read(reader: JsonReader): Long? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                0L
            }
            JsonToken.NUMBER -> reader.nextLong()
            JsonToken.STRING -> parseIsoDateToEpochMillis(reader.nextString())
            else -> {
                reader.skipValue()
                0L
            }
        }
    }

    private fun parseIsoDateToEpochMillis(dateString: String?): Long {
        // The exact year-one sentinel string is read as 0, like a missing value. The check runs
        // before normalization, so only this exact form matches.
        if (dateString.isNullOrBlank() || dateString == DEFAULT_UNFINISHED_TIMESTAMP) {
            return 0L
        }

        return try {
            val normalized = normalizeIsoDate(dateString)
            val formatter = if (normalized.contains('.')) {
                ISO_DATE_TIME_MILLIS
            } else {
                ISO_DATE_TIME
            }
            // SimpleDateFormat is not thread-safe and both formatters are shared companion
            // instances, so parsing locks on the chosen one.
            synchronized(formatter) {
                formatter.parse(normalized)?.time ?: 0L
            }
        } catch (_: ParseException) {
            0L
        }
    }

    // Drops a trailing "Z" and trims the fraction to exactly three digits
    private fun normalizeIsoDate(dateString: String): String {
        val withoutZone = dateString.removeSuffix("Z")
        val fractionStart = withoutZone.indexOf('.')
        if (fractionStart < 0) {
            return withoutZone
        }

        val datePart = withoutZone.substring(0, fractionStart)
        val fractionPart = withoutZone.substring(fractionStart + 1)
        val digits = fractionPart.takeWhile { it.isDigit() }
        // The fraction is cut or zero-padded to three digits to fit the SSS pattern, for example
        // "1234567" becomes "123" and "5" becomes "500".
        val millis = digits.take(3).padEnd(3, '0')
        return "$datePart.$millis"
    }

    companion object {
        private const val DEFAULT_UNFINISHED_TIMESTAMP = "0001-01-01T00:00:00"
        private val ISO_DATE_TIME = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            // Strict parsing rejects out-of-range fields such as month 13; the ParseException that
            // follows makes the result 0.
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        private val ISO_DATE_TIME_MILLIS = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
