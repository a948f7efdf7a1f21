package pt.xd.kitchendisplay.presentation.modifierstyle

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Representa o estilo resolvido de acordo com as regras aplicadas
 */
data class ResolvedModifierStyle(
    val color: Color?,
    val fontWeight: FontWeight?,
    val fontStyle: FontStyle?,
    val fontSizeMultiplier: Float = 1.0f
)
