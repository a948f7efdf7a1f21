/*
 * Shows a keyboard mode selector in a lazy grid cell and keeps two shared states in step: the
 * chosen mode and the whole keyboard config. Picking a different mode writes it to the
 * KeyboardConfigManager first, then updates both states.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfig
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardMode

internal class KeyboardModeItem(
    private val keyboardModeState: MutableState<KeyboardMode>,
    private val configManager: KeyboardConfigManager,
    private val keyboardConfigState: MutableState<KeyboardConfig>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope): Unit {
        SettingsCard {
            // Picking the mode that is already selected fails the inequality check, so it makes no
            // manager call and changes no state.
            KeyboardModeSelectorContent(
                selectedMode = keyboardModeState.value,
                onModeSelected = { newMode ->
                    if (newMode != keyboardModeState.value) {
                        configManager.setKeyboardMode(newMode)
                        keyboardModeState.value = newMode
                        // This runs after setKeyboardMode, so the config read back is taken after
                        // the mode change. Swapping the order would read the config from before
                        // the change.
                        keyboardConfigState.value = configManager.getKeyboardConfig()
                    }
                }
            )
        }
    }
}
