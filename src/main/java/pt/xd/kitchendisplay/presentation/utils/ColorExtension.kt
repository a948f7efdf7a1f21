package pt.xd.kitchendisplay.presentation.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.xdmapi.AppLogger

/**
 * Alpha is dropped, and each channel is truncated rather than rounded, so 0.999f gives 254.7,
 * which becomes 254 and prints as FE.
 */
fun Color.toHexString(): String {
    return String.format("#%02X%02X%02X",
        (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())
}

fun Color.isWhiteOrBlack(): Boolean {
    // Within 5 of 0 or 255 on every channel counts as black or white, so 250,250,250 matches but
    // 249,255,255 does not.
    val r = (red * 255).toInt(); val g = (green * 255).toInt(); val b = (blue * 255).toInt()
    return (r >= 250 && g >= 250 && b >= 250) ||
            (r <= 5 && g <= 5 && b <= 5)
}

/**
 * Escolhe preto ou branco como [Color] de texto conforme a luminância do fundo.
 */
fun Color.getContrastTextColor(): Color {
    return if (luminance() > 0.5) Palette.black500 else Palette.white500
}

/**
 * Cor de conteúdo legível: usa [preferred] quando a sua luminância fica do lado oposto de 0.5 em relação ao fundo;
 * caso contrário (ou sem [preferred]) usa [getContrastTextColor].
 */
fun Color.readableContentColor(preferred: Color? = null): Color {
    val fromLuminance = getContrastTextColor()
    if (preferred == null) return fromLuminance
    // Uses the same 0.5 luminance threshold as getContrastTextColor, so preferred is kept only
    // when it falls on the opposite side from the background.
    val bgLight = luminance() > 0.5f
    val preferredLight = preferred.luminance() > 0.5f
    return if (bgLight != preferredLight) preferred else fromLuminance
}

/** Cor em `Int` ARGB (Android). */
fun Color.toArgbInt(): Int =
    android.graphics.Color.argb(
        (alpha * 255).toInt(),
        (red * 255).toInt(),
        (green * 255).toInt(),
        (blue * 255).toInt(),
    )

/** Componentes HSV (H em 0..360, S e V em 0..1). */
fun Color.colorToHsvArray(): FloatArray = FloatArray(3).apply {
    android.graphics.Color.RGBToHSV((red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt(), this)
}

/**
 * Parse do campo hex do seletor de cor (formato `#RRGGBB`).
 */
fun parseHexInput(input: String): HexInputResult {
    // parseColor also accepts #AARRGGBB and colour names, so only the exact 7-character #RRGGBB
    // form may reach it.
    if (input.length != 7 || !input.startsWith("#")) return HexInputResult.InvalidInput
    return try {
        val c = Color(android.graphics.Color.parseColor(input))
        // This return exits parseHexInput directly, so black or white never yields ValidColor.
        if (c.isWhiteOrBlack()) return HexInputResult.WhiteOrBlackColor
        HexInputResult.ValidColor(c, c.colorToHsvArray())
    } catch (e: Exception) {
        AppLogger.logError(
            R.string.log_failed_parse_hex_color,
            arrayOf<Any>("Input: $input. ${e.message ?: e.javaClass.simpleName}"),
            e,
        )
        HexInputResult.InvalidInput
    }
}
