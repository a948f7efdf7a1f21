/*
 * Writes the passed Boolean into the shared order-number visibility state, replacing its old
 * value.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class ShowOrderNumberChangeHandler(
    private val showOrderNumber: MutableState<Boolean>
) {
    operator fun invoke(value: Boolean) {
        showOrderNumber.value = value
    }
}
