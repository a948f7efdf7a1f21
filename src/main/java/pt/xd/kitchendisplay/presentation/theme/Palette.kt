package pt.xd.kitchendisplay.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette raw: tokens de cor brutos usados pelo tema.
 */
object Palette {
    // Blues
    val Blue700 = Color(0xFF1976D2)
    val Blue800 = Color(0xFF1565C0)
    val Blue900 = Color(0xFF0D47A1)
    val Blue400 = Color(0xFF448AFF)
    val Blue300 = Color(0xFF64B5F6)
    val Blue100 = Color(0xFFBBDEFB)

    // Pinks
    val Pink500 = Color(0xFFE91E63)
    val Pink400 = Color(0xFFFF4081)

    // Purples
    val Purple500 = Color(0xFF9C27B0)
    val Purple300 = Color(0xFFCF78F4)
    val Purple400 = Color(0xFFBA68C8)
    val Purple600 = Color(0xFFD12FFF)

    // Greens
    val Green500 = Color(0xFF4CAF50)
    val Green400 = Color(0xFF66BB6A)
    val Green700 = Color(0xFF2E7D32)

    // Orange / Amber
    val Orange500 = Color(0xFFFF9800)
    val Orange700 = Color(0xFFFF6F00)

    // Red
    val Red400 = Color(0xFFFF5252)
    val Red700 = Color(0xFFD32F2F)

    // Cyan
    val Cyan400 = Color(0xFF00E5FF)
    val Cyan500 = Color(0xFF00BCD4)
    val Cyan700 = Color(0xFF00ACC1)

    // Misc
    val Brown500 = Color(0xFF795548)
    val BlueGray500 = Color(0xFF607D8B)

    // Grays
    val Gray50 = Color(0xFFF8F8F8)
    val Gray100 = Color(0xFFF5F5F5)
    val Gray200 = Color(0xFFEEEEEE)
    val Gray300 = Color(0xFFE0E0E0)
    val Gray350 = Color(0xFFC8C8C8)
    val Gray400 = Color(0xFFB0B0B0)
    val Gray500 = Color(0xFF9E9E9E)
    val Gray600 = Color(0xFF808080)
    val Gray700 = Color(0xFF666666)
    val Gray750 = Color(0xFF4A4A4A)
    val Gray800 = Color(0xFF424242)
    val Gray850 = Color(0xFF3C3C3C)
    val Gray900 = Color(0xFF333333)
    val Gray950 = Color(0xFF2C2C2C)
    /**
     * Gray975 (0x303030) is lighter than Gray950 (0x2C2C2C), so the numeric suffix does not order
     * these two by lightness.
     */
    val Gray975 = Color(0xFF303030)
    val Gray990 = Color(0xFF1E1E1E)

    // Standard
    val White500 = Color.White
    val Black500 = Color.Black
    val Red500 = Color.Red
    /**
     * Compose's built-in gray, kept apart from Gray500 (0xFF9E9E9E); the two are separate tokens.
     */
    val Gray500Standard = Color.Gray
    val LightGrayStandard = Color.LightGray
    val Transparent0 = Color.Transparent

    // Steel / Others
    val LightBlueSteel = Color(0xFFEEF1FA)

    // Article time status defaults
    val ArticleTimeGreenDefault = Color(0xFF4CAF50)
    val ArticleTimeYellowDefault = Color(0xFFFFC107)
    /**
     * Same value as Red700; kept separate for the same reason.
     */
    val ArticleTimeRedDefault = Color(0xFFD32F2F)
}
