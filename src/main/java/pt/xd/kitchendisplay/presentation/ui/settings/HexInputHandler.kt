package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import pt.xd.kitchendisplay.presentation.utils.HexInputResult
import pt.xd.kitchendisplay.presentation.utils.parseHexInput

/**
 * Handler for hex input changes.
 * Parses the hex code and updates the color state.
 * Rejects white and black as input - shows an error and does not select them.
 * Keeps the current color if the value is not a full valid hex code.
 */
class HexInputHandler(
    private val hexInput: MutableState<String>,
    private val showError: MutableState<Boolean>,
    private val hue: MutableFloatState,
    private val saturation: MutableFloatState,
    private val selectedColor: MutableState<Color>
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Stores the raw text before parsing so the field shows exactly what was typed, even when
        // it is not a valid color.
        hexInput.value = input
        val result = parseHexInput(input)
        // Only ValidColor changes hue, saturation and selectedColor; the other results keep the
        // last valid color.
        when (result) {
            is HexInputResult.ValidColor -> {
                // Clears an error left by an earlier white or black entry.
                showError.value = false
                // The third HSV component is not stored here.
                hue.floatValue = result.hsv[0]
                saturation.floatValue = result.hsv[1]
                selectedColor.value = result.color
            }
            is HexInputResult.WhiteOrBlackColor -> {
                // Show error for white/black
                showError.value = true
            }
            is HexInputResult.InvalidInput -> {
                // Don't update selectedColor - keep the last valid color
                showError.value = false
            }
        }
    }
}
