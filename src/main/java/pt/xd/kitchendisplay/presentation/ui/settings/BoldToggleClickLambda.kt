/*
 * Builds a click handler that flips the shared bold flag on each call.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal fun BoldToggleClickLambda(isBold: MutableState<Boolean>): () -> Unit {
    return {
        isBold.value = !isBold.value
    }
}
