/*
 * Shows one switch row for the header/body split setting in a lazy grid cell. The switch's checked
 * value comes from a shared MutableState, and a toggle writes the new value to that state and then
 * passes it to the KeyboardConfigManager.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager

internal class HeaderBodySplitItem(
    private val headerBodySplitState: MutableState<Boolean>,
    private val configManager: KeyboardConfigManager
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope): Unit {
        SettingsCard {
            // The state is written before the manager call, so the manager gets the value just
            // stored. Because isChecked reads the state during composition, the switch shows the
            // new value on the next recomposition.
            SettingsItem(
                SettingsItemConfig(
                    title = stringResource(R.string.keyboard_header_body_split),
                    subtitle = stringResource(R.string.keyboard_header_body_split_desc),
                    isChecked = headerBodySplitState.value,
                    onCheckedChange = { checked ->
                        headerBodySplitState.value = checked
                        configManager.setHeaderBodySplitEnabled(headerBodySplitState.value)
                    }
                )
            )
        }
    }
}
