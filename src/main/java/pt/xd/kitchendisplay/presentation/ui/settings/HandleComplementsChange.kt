/*
 * Applies the toggle for treating complements as independent items, so the screen state and the
 * settings manager hold the same value.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class HandleComplementsChange(
    private val settingsManager: SettingsManager,
    private val settingsState: MutableState<ApplicationSettingsState>
) : (Boolean) -> Unit {
   override fun invoke( value: Boolean) {
        // The UI state is set before the stored setting, so the switch reflects the change before
        // the manager write happens.
        settingsState.value = settingsState.value.copy(handleComplementsAsIndependentItems = value)
        settingsManager.handleComplementsAsIndependentItems = value
    }
}
