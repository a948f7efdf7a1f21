/*
 * Closes a dropdown by writing false into the shared expanded state whenever it is invoked.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class CloseMenu(
    private val expanded: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        expanded.value = false
    }
}
