/*
 * Shows the keyboard-enabled switch row in a lazy grid cell. Its checked value is read from a
 * shared MutableState during composition, so any write to that state redraws the switch.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager

internal class KeyboardEnabledItem(
    private val keyboardEnabledState: MutableState<Boolean>,
    private val configManager: KeyboardConfigManager
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope): Unit {
        SettingsCard {
            // Toggle handling is given to ToggleKeyboardEnabled, built from this item's own
            // manager and state, so the switch and the handler share one state object.
            SettingsItem(
                SettingsItemConfig(
                    title = stringResource(R.string.keyboard_enabled),
                    subtitle = stringResource(R.string.keyboard_enabled_desc),
                    isChecked = keyboardEnabledState.value,
                    onCheckedChange = ToggleKeyboardEnabled(configManager, keyboardEnabledState)
                )
            )
        }
    }
}
