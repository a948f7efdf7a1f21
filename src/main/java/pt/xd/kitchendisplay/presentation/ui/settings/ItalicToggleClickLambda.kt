/*
 * Builds a click handler that flips the shared italic flag on each call.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal fun ItalicToggleClickLambda(isItalic: MutableState<Boolean>): () -> Unit {
    return {
        isItalic.value = !isItalic.value
    }
}
