/*
 * Boolean toggle callback that writes the new value directly into the caller-owned
 * showTableInGrouped Compose state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class ShowTableInGroupedHandler(
    private val showTableInGrouped: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        showTableInGrouped.value = enabled
    }
}
