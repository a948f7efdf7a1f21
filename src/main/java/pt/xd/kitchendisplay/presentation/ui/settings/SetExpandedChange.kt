/*
 * Writes whatever open or closed flag it receives into the shared expanded state, unchanged.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class SetExpandedChange(
    private val expanded: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        expanded.value = it
    }
}
