/*
 * Writes the passed Boolean into the shared employee visibility state held by this handler.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class ShowEmployeeChangeHandler(
    private val showEmployee: MutableState<Boolean>
) {
    operator fun invoke(value: Boolean) {
        showEmployee.value = value
    }
}
