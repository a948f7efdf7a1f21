/*
 * Sets the shared grouping flag to the passed value, so composables reading it recompose.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class ShouldGroupChangeHandler(
    private val shouldGroup: MutableState<Boolean>
) {
    operator fun invoke(value: Boolean) {
        shouldGroup.value = value
    }
}
