/*
 * Writes each received value into the shared font-size multiplier state, so readers of it
 * recompose.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableFloatState

private class FontSizeChanged(
    private val fontSizeMultiplier: MutableFloatState
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        fontSizeMultiplier.floatValue = value
    }
}
