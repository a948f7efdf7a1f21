/*
 * Writes the passed Boolean into the shared void-priority state, replacing whatever it held.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class VoidPriorityChangeHandler(
    private val voidPriority: MutableState<Boolean>
) {
    operator fun invoke(value: Boolean) {
        voidPriority.value = value
    }
}
