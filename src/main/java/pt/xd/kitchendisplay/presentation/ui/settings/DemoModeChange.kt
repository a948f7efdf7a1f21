/*
 * The demo mode toggle handler; it writes a copy of the settings state with demoMode set, and the
 * new value recomposes its readers.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class DemoModeChange(
                    private val settingsState: MutableState<ApplicationSettingsState>
                ) : (Boolean) -> Unit {
                    override fun invoke(value: Boolean) {
                        settingsState.value = settingsState.value.copy(demoMode = value)
                    }
                }
