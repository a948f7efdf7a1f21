/*
 * Slider callback that stores each saturation value it receives in the shared saturation state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableFloatState

internal class ColorPickerSaturationChange(
    private val saturation: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        saturation.value = it
    }
}
