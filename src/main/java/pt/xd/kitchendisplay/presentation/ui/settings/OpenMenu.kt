/*
 * Opens a dropdown by setting the shared expanded state to true whenever it is invoked.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class OpenMenu(
    private val expanded: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        expanded.value = true
    }
}
