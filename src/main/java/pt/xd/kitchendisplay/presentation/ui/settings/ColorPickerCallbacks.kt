package pt.xd.kitchendisplay.presentation.ui.settings

/**
 * Callbacks for hue, saturation and hex input changes in the color picker.
 */
data class ColorPickerCallbacks(
    val onHueChange: (Float) -> Unit,
    val onSaturationChange: (Float) -> Unit,
    val onHexInputChange: (String) -> Unit
)
