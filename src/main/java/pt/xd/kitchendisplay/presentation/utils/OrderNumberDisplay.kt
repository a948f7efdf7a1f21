package pt.xd.kitchendisplay.presentation.utils

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.utils.OrderNumberDisplayMode

/**
 * Formats the display string for an order id based on the configured [mode]
 * (sanitized through [OrderNumberDisplayMode]):
 *  - "labelled" -> the order number format string
 *  - "hash" -> the order id hash format string
 *  - anything else -> just the number
 */
fun formatOrderNumberDisplay(context: Context, number: Int, mode: String): String =
    when (OrderNumberDisplayMode.sanitize(mode)) {
        "labelled" -> context.getString(R.string.order_number_format, number)
        "hash" -> context.getString(R.string.order_id_hash_format, number)
        else -> number.toString()
    }

/**
 * Composable variant of [formatOrderNumberDisplay].
 */
@Composable
fun formatOrderNumberDisplay(number: Int, mode: String): String =
    when (OrderNumberDisplayMode.sanitize(mode)) {
        "labelled" -> stringResource(R.string.order_number_format, number)
        "hash" -> stringResource(R.string.order_id_hash_format, number)
        else -> number.toString()
    }
