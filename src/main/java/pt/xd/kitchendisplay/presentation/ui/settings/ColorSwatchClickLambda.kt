/*
 * Builds a click handler that stores the given colour as the shared selection.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal fun ColorSwatchClickLambda(color: Color, selectedColor: MutableState<Color>): () -> Unit {
    return {
        selectedColor.value = color
    }
}
