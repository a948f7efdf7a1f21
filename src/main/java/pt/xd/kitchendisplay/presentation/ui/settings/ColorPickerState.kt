package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.ui.graphics.Color

/**
 * Consolidated state holder for the color picker component.
 */
data class ColorPickerState(
    val selectedColor: Color,
    val hexInput: String,
    val showError: Boolean,
    val hue: Float,
    val saturation: Float
)
