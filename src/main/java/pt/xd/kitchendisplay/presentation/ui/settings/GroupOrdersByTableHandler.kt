/*
 * Boolean toggle callback that writes the new value directly into the caller-owned
 * groupOrdersByTable Compose state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class GroupOrdersByTableHandler(
    private val groupOrdersByTable: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        groupOrdersByTable.value = enabled
    }
}
