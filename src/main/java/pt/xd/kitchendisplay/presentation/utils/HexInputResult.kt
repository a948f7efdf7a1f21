/*
 * Result of hex colour input: a colour with its hsv array, the white-or-black case, or invalid
 * input.
 */
package pt.xd.kitchendisplay.presentation.utils

import androidx.compose.ui.graphics.Color

sealed class HexInputResult {
    data class ValidColor(val color: Color, val hsv: FloatArray) : HexInputResult()
    data object WhiteOrBlackColor : HexInputResult()
    data object InvalidInput : HexInputResult()
}
