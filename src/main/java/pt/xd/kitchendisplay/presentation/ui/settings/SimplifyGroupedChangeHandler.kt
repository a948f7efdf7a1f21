/*
 * Writes the passed Boolean into the shared simplify-grouped state, replacing whatever it held.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class SimplifyGroupedChangeHandler(
    private val simplifyGrouped: MutableState<Boolean>
) {
    operator fun invoke(value: Boolean) {
        simplifyGrouped.value = value
    }
}
