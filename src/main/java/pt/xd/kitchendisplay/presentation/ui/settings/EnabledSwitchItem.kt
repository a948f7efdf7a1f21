/*
 * Shows a switch for the modifier-style feature as a lazy-list row, taking its checked value from
 * the observed isEnabled state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStylePreferencesManager

internal class EnabledSwitchItem(
    private val isEnabled: State<Boolean>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EnabledSwitch(isEnabled.value) {
            // The switch never writes isEnabled itself; the new value is persisted through the
            // preferences manager using the held Context.
            ModifierStylePreferencesManager.setEnabled(context, it)
        }
    }
}
