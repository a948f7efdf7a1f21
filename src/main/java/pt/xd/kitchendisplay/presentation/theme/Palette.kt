package pt.xd.kitchendisplay.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette raw: tokens de cor brutos usados pelo tema.
 */
object Palette {
    // Blues
    val blue700 = Color(0xFF1976D2)
    val blue800 = Color(0xFF1565C0)
    val blue900 = Color(0xFF0D47A1)
    val blue400 = Color(0xFF448AFF)
    val blue300 = Color(0xFF64B5F6)
    val blue100 = Color(0xFFBBDEFB)

    // Pinks
    val pink500 = Color(0xFFE91E63)
    val pink400 = Color(0xFFFF4081)

    // Purples
    val purple500 = Color(0xFF9C27B0)
    val purple300 = Color(0xFFCF78F4)
    val purple400 = Color(0xFFBA68C8)
    val purple600 = Color(0xFFD12FFF)

    // Greens
    val green500 = Color(0xFF4CAF50)
    val green400 = Color(0xFF66BB6A)
    val green700 = Color(0xFF2E7D32)

    // Orange / Amber
    val orange500 = Color(0xFFFF9800)
    val orange700 = Color(0xFFFF6F00)

    // Red
    val red400 = Color(0xFFFF5252)
    val red700 = Color(0xFFD32F2F)

    // Cyan
    val cyan400 = Color(0xFF00E5FF)
    val cyan500 = Color(0xFF00BCD4)
    val cyan700 = Color(0xFF00ACC1)

    // Misc
    val brown500 = Color(0xFF795548)
    val blueGray500 = Color(0xFF607D8B)

    // Grays
    val gray50 = Color(0xFFF8F8F8)
    val gray100 = Color(0xFFF5F5F5)
    val gray200 = Color(0xFFEEEEEE)
    val gray300 = Color(0xFFE0E0E0)
    val gray350 = Color(0xFFC8C8C8)
    val gray400 = Color(0xFFB0B0B0)
    val gray500 = Color(0xFF9E9E9E)
    val gray600 = Color(0xFF808080)
    val gray700 = Color(0xFF666666)
    val gray750 = Color(0xFF4A4A4A)
    val gray800 = Color(0xFF424242)
    val gray850 = Color(0xFF3C3C3C)
    val gray900 = Color(0xFF333333)
    val gray950 = Color(0xFF2C2C2C)
    /**
     * gray975 (0x303030) is lighter than gray950 (0x2C2C2C), so the numeric suffix does not order
     * these two by lightness.
     */
    val gray975 = Color(0xFF303030)
    val gray990 = Color(0xFF1E1E1E)

    // Standard
    val white500 = Color.White
    val black500 = Color.Black
    val red500 = Color.Red
    /**
     * Compose's built-in gray, kept apart from gray500 (0xFF9E9E9E); the two are separate tokens.
     */
    val gray500Standard = Color.Gray
    val lightGrayStandard = Color.LightGray
    val transparent0 = Color.Transparent

    // Steel / Others
    val lightBlueSteel = Color(0xFFEEF1FA)

    // Article time status defaults
    val articleTimeGreenDefault = Color(0xFF4CAF50)
    val articleTimeYellowDefault = Color(0xFFFFC107)
    /**
     * Same value as red700; kept separate for the same reason.
     */
    val articleTimeRedDefault = Color(0xFFD32F2F)
}
