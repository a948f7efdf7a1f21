/*
 * Slider callback that writes each hue value it receives into the shared hue state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableFloatState

internal class ColorPickerHueChange(
    private val hue: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        hue.value = it
    }
}
