/*
 * Provides number parsing, rounding and formatting helpers, color and drawable tinting helpers for
 * image views, and euro-to-cent conversions. The formatting paths replace commas with dots in
 * their output. The drawable-id tinting helpers share a convention where a tint of -1 means white
 * and 0 means no tint.
 */
package pt.xd.xdmapi.extension

import android.content.Context
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StyleableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

// Numeric extension functions:

@Suppress("unused")
fun String.transformToDouble(): Double {
    var aux = 0.0
    try {
        // Commas become dots, so "3,5" parses as 3.5. Unparsable text returns 0.0, which looks the
        // same as a real zero.
        aux = this.replace(",", ".").toDouble()
    } catch (ignored: Exception) {}
    return aux
}

@Suppress("MemberVisibilityCanBePrivate", "unused")
fun Double.round(places: Int): Double {
    val pow = 10.0.pow(places)
    // Rounds half towards positive infinity by adding 0.5 and flooring. With places 1, 1.25 gives
    // floor(13.0)/10 = 1.3 and -1.25 gives floor(-12.0)/10 = -1.2.
    return floor(this * pow + 0.5) / pow
}

fun Double.round(scale: Int, roundingMode: RoundingMode): Double {
    // Going through toString makes BigDecimal start from the shortest decimal form, so 0.1 is
    // scaled as 0.1 rather than its exact binary value.
    return BigDecimal(this.toString()).setScale(scale, roundingMode).toDouble()
}

@Suppress("unused")
fun Double.toString(places: Int, forceZeros: Boolean): String {
    var result: String
    if (places < 0) throw IllegalArgumentException()
    if (places == 0) {
        // With zero places, 2.5 rounds to 3.0 and prints as "3".
        result = this.round(places).roundToInt().toString()
        result = result.replace(",", ".")
    } else {
        if (forceZeros) {
            // Builds a run of zeros as long as places. For example, 3 places gives the pattern
            // "#0.000", so 1.5 formats as "1.500".
            val str = String.format("%0" + places + "d", 0)
            result = DecimalFormat("#0." + str).format(this)
            result = result.replace(",", ".")
        } else {
            var str = String.format("%0" + places + "d", 0)
            // Turning the zeros into '#' makes the decimals optional, so "#0.###" formats 1.5 as
            // "1.5".
            str = "#0." + str.replace("0", "#")
            result = DecimalFormat(str).format(this)
            result = result.replace(",", ".")
        }
    }
    return result
}

// Element/view extension functions:

fun Context.getColorInt(@ColorRes resourceId: Int): Int {
    // Context.getColor exists only from API 23, so older versions read the color through
    // Resources.
    return if (Build.VERSION.SDK_INT >= 23) {
        this.getColor(resourceId)
    } else {
        resources.getColor(resourceId)
    }
}

fun Drawable.setTintSafely(cxt: Context, @ColorRes resourceId: Int) {
    DrawableCompat.setTint(this, cxt.getColorInt(resourceId))
}

fun ImageView.setImageAndTint(cxt: Context, @DrawableRes imageResourceId: Int, @ColorRes tintColorResourceId: Int) {
    AppCompatResources.getDrawable(cxt, imageResourceId)?.let {
        // A tint of -1 maps to white and 0 leaves the drawable as loaded. Any other value is used
        // as a color resource id.
        when (tintColorResourceId) {
            -1 -> it.setTintSafely(cxt, android.R.color.white)
            0  -> { /* no tint */ }
            else -> it.setTintSafely(cxt, tintColorResourceId)
        }
        this.setImageDrawable(it)
    }
}

@Suppress("unused")
fun ImageView.setImageAndTintColor(cxt: Context, @DrawableRes imageResourceId: Int, tintColor: Int) {
    AppCompatResources.getDrawable(cxt, imageResourceId)?.let {
        // Here tintColor is a color value, not a resource id. SRC_IN replaces the drawable's
        // colors while keeping its shape.
        it.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        this.setImageDrawable(it)
    }
}

@Suppress("unused")
fun ImageView.setImageAndTint(a: TypedArray, cxt: Context, @StyleableRes resourceId: Int, @ColorRes tintColor: Int) {
    // The drawable comes from a styled attribute array, looked up by attribute index, and the same
    // -1/0 tint convention applies.
    if (a.getDrawable(resourceId) != null) {
        val d: Drawable? = a.getDrawable(resourceId)
        when (tintColor) {
            -1 -> d!!.setTintSafely(cxt, android.R.color.white)
            0  -> { /* no tint */ }
            else -> d!!.setTintSafely(cxt, tintColor)
        }
        this.setImageDrawable(d)
    }
}

// String extension functions:

@Suppress("unused")
fun String.stripQuotes(): String {
    // Removes every single and double quote anywhere in the string, not only at the ends.
    return this.replace("'", "").replace("\"", "")
}

fun Double.toTwoDecimalPlacesString(): String {
    // Always prints two decimals, so 3.0 becomes "3.00".
    return this.toString(2, true)
}

/**
 * Convert dp (density-independent pixels) to Pixels based on the screen DPI
 */
fun Int.toDensityPixels(context: Context): Int = (context.resources.displayMetrics.density * this).toInt()

/**
 * Convert euros to cents  (1.00 -> 100l)
 */
fun Double.toLongCents() = (this * 100).roundToLong()

/**
 * Convert euros to cents string (1.00 -> 100)
 */
fun Double.toStringCents(): String = this.toLongCents().toString()
