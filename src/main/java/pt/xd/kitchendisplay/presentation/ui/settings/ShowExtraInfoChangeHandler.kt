/*
 * Writes the passed Boolean into the shared extra-info visibility state, replacing its old value.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class ShowExtraInfoChangeHandler(
    private val showExtraInfo: MutableState<Boolean>
) {
    operator fun invoke(value: Boolean) {
        showExtraInfo.value = value
    }
}
