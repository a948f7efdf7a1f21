package pt.xd.kitchendisplay.presentation.utils

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Utilitários para dimensionamento responsivo baseado na resolução do ecrã
 */
data class ResponsiveDimens internal constructor(
    val scaleFactor: Float,
    val fontSizeMultiplier: Float,
    val orderFontSizeMultiplier: Float,
    val screenWidthDp: Dp,
    val screenHeightDp: Dp
) {
    companion object {
        /**
         * Calcula o fator de escala baseado na resolução do ecrã
         */
        fun calculateScaleFactor(screenWidthDp: Dp, screenHeightDp: Dp): Float {
            // Considerar a maior dimensão (width ou height)
            val largestDimension = maxOf(screenWidthDp.value, screenHeightDp.value)
            
            // Resoluções menores terão fatores menores
            return when {
                // Uses the larger side, so rotating the screen keeps the same factor. Checks run
                // in ascending order and the first match wins. For example, a 1280 x 800 dp screen
                // fails the < 1280 check and gets 1.2.
                largestDimension < 600f -> 1.0f
                largestDimension < 840f -> 1.05f
                largestDimension < 1024f -> 1.1f
                largestDimension < 1280f -> 1.15f
                largestDimension < 1920f -> 1.2f
                else -> 1.25f
            }.coerceIn(1.0f, 1.3f)
        }
    }

    /**
     * Aplica o fator de escala e o multiplicador de fonte a um tamanho de texto
     * @param baseSize Tamanho base em sp
     */
    fun textSize(baseSize: Float): TextUnit = (baseSize * scaleFactor * fontSizeMultiplier).sp

    /**
     * Função para texto dos pedidos que usa um multiplicador separado
     */
    fun orderTextSize(baseSize: Float): TextUnit = (baseSize * scaleFactor * orderFontSizeMultiplier).sp
    
    /**
     * Aplica o fator de escala a um tamanho em dp
     */
    fun size(baseDp: Float): Dp = (baseDp * scaleFactor).dp
    
    /**
     * Aplica o fator de escala a um tamanho de ícone
     */
    fun iconSize(baseDp: Float): Dp = (baseDp * scaleFactor).dp
    
    // Tamanhos de texto responsivos
    val textXSmall get() = textSize(10f)
    val textSmall get() = textSize(12f)
    /**
     * With scaleFactor 1.2 and fontSizeMultiplier 1.0, this gives 14 * 1.2 = 16.8 sp.
     */
    val textMedium get() = textSize(14f)
    val textLarge get() = textSize(16f)
    val textXLarge get() = textSize(18f)
    val textXXLarge get() = textSize(20f)
    val textXXXLarge get() = textSize(24f)
    
    // Tamanhos de texto específicos para pedidos (usando o multiplicador separado)
    val orderTextXSmall get() = orderTextSize(10f)
    /**
     * Order text uses orderFontSizeMultiplier, so it can grow or shrink apart from the rest of the
     * UI text.
     */
    val orderTextSmall get() = orderTextSize(12f)
    val orderTextMedium get() = orderTextSize(14f)
    val orderTextLarge get() = orderTextSize(16f)
    val orderTextXLarge get() = orderTextSize(18f)
    val orderTextXXLarge get() = orderTextSize(20f)
    val orderTextXXXLarge get() = orderTextSize(24f)

    /**
     * Direct mode labels follow the order multiplier, not the general font multiplier.
     */
    val directModeOperationTitleSize get() = orderTextSize(11f)
    val directModeOperationRouteSize get() = orderTextSize(10f)

    // Tamanhos de padding responsivos
    val paddingXSmall get() = size(2f)
    /**
     * Padding, corners and elevations scale by scaleFactor only. Neither font multiplier affects
     * them.
     */
    val paddingSmall get() = size(4f)
    val paddingMedium get() = size(8f)
    val paddingLarge get() = size(12f)
    val paddingXLarge get() = size(16f)
    val paddingXXLarge get() = size(20f)
    val paddingXXXLarge get() = size(24f)
    
    // Tamanhos de ícones responsivos
    val iconSmall get() = iconSize(16f)
    val iconMedium get() = iconSize(20f)
    val iconLarge get() = iconSize(24f)
    val iconXLarge get() = iconSize(32f)
    val iconXXLarge get() = iconSize(48f)
    
    // Tamanhos de corner radius responsivos
    val cornerSmall get() = size(4f)
    val cornerMedium get() = size(8f)
    val cornerLarge get() = size(12f)
    val cornerXLarge get() = size(16f)
    
    // Elevações responsivas
    val elevationSmall get() = size(1f)
    val elevationMedium get() = size(2f)
    val elevationLarge get() = size(4f)
    val elevationXLarge get() = size(6f)
    val elevationXXLarge get() = size(8f)
    
    // Larguras ideais para cards
    val idealCardWidth: Dp get() = when {
        // Card width depends on screen width alone and is not multiplied by scaleFactor. Below 600
        // dp it tracks the screen: a 400 dp width gives 380 dp. Wider screens get fixed steps.
        screenWidthDp.value < 600f -> (screenWidthDp.value * 0.95f).dp  // Mobile
        screenWidthDp.value < 960f -> 420.dp  // Small tablet
        screenWidthDp.value < 1440f -> 440.dp // Large tablet
        screenWidthDp.value < 1920f -> 460.dp // Small desktop
        else -> 480.dp                       // Large desktop
    }
}
