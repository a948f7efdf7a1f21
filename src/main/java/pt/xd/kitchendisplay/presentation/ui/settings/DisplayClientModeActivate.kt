/*
 * Calls the client-mode activation callback with an empty string, then sets the shared client-mode
 * state to false, in that order.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class DisplayClientModeActivate(
    private val callbacks: DisplaySettingsCallbacks,
    private val isClientModeState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        callbacks.onClientModeActivate("")
        isClientModeState.value = false
    }
}
