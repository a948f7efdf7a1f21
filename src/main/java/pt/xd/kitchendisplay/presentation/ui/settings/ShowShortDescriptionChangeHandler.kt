/*
 * Writes the passed Boolean into the shared short-description visibility state, replacing whatever
 * it held.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class ShowShortDescriptionChangeHandler(
    private val showShortDescription: MutableState<Boolean>
) {
    operator fun invoke(value: Boolean) {
        showShortDescription.value = value
    }
}
