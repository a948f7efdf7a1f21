/*
 * Boolean toggle callback that writes the new value directly into the caller-owned organizeByTime
 * Compose state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class OrganizeByTimeHandler(
    private val organizeByTime: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        organizeByTime.value = enabled
    }
}
