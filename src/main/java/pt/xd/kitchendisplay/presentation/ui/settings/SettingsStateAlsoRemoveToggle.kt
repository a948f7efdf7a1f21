/*
 * Toggle callback for the also-remove-original setting that writes each new value to both the
 * screen state and the settings manager.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class SettingsStateAlsoRemoveToggle(
                    private val settingsManager: SettingsManager,
                    private val settingsState: MutableState<ApplicationSettingsState>
                ) : (Boolean) -> Unit {
                    override fun invoke(value: Boolean) {
                        // It assigns a new copy instead of changing a field, so readers of the
                        // state see the change before the manager is written.
                        settingsState.value = settingsState.value.copy(alsoRemoveOriginal = value)
                        settingsManager.alsoRemoveOriginal = value
                    }
                }
