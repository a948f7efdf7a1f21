/*
 * Confirm callback for the color picker that reads selectedColor when invoked, not when built, and
 * hands that color to onColorSelected.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class ColorPickerConfirmAction(
    private val onColorSelected: (Color) -> Unit,
    private val selectedColor: MutableState<Color>,
) : () -> Unit {
    override fun invoke() {
        onColorSelected(selectedColor.value)
    }
}
