/*
 * Builds the body of the keyboard settings grid as a function value that can be handed to a lazy
 * vertical grid as its content. Five full-width rows come first: the header, two toggles, the mode
 * picker and a reset card. Then one tile per KeyboardAction fills the grid's columns. The rows
 * share MutableState holders with the caller. Tapping the reset card only sets showResetDialog,
 * and tapping a tile hands configuringAction to StartConfigureAction, so the screen that owns
 * these states acts on them.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardAction
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfig
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardMode

/**
 * Content of the keyboard configuration LazyVerticalGrid: full-width settings
 * cards followed by one tile per keyboard action.
 */
internal class KeyboardConfigurationGridContent(
    private val keyboardEnabled: MutableState<Boolean>,
    private val configManager: KeyboardConfigManager,
    private val headerBodySplitEnabled: MutableState<Boolean>,
    private val keyboardMode: MutableState<KeyboardMode>,
    private val keyboardConfig: MutableState<KeyboardConfig>,
    private val showResetDialog: MutableState<Boolean>,
    private val configuringAction: MutableState<KeyboardAction?>,
) : (LazyGridScope) -> Unit {
    /**
     * Kotlin treats (LazyGridScope) -> Unit and LazyGridScope.() -> Unit as the same type, so an
     * instance can be passed directly as grid content. The order of the item calls is the order
     * shown on screen.
     */
    override fun invoke(grid: LazyGridScope) = with(grid) {
        // Header Section
        item(span = { GridItemSpan(maxLineSpan) }) {
            SettingsHeader(title = stringResource(R.string.keyboard_configuration), color = MaterialTheme.colorScheme.onBackground)
        }

        // Keyboard enabled toggle
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The row builders are function objects called with the item scope. Each is rebuilt
            // whenever this item's content recomposes.
            KeyboardEnabledItem(
                keyboardEnabledState = keyboardEnabled,
                configManager = configManager,
            )(this)
        }

        // Header/Body layout toggle
        item(span = { GridItemSpan(maxLineSpan) }) {
            HeaderBodySplitItem(
                headerBodySplitState = headerBodySplitEnabled,
                configManager = configManager,
            )(this)
        }

        // Keyboard Mode configuration
        item(span = { GridItemSpan(maxLineSpan) }) {
            // Unlike the two toggles above, this row also gets the whole keyboard config state.
            KeyboardModeItem(
                keyboardModeState = keyboardMode,
                configManager = configManager,
                keyboardConfigState = keyboardConfig,
            )(this)
        }

        // Reset button
        item(
            span = { GridItemSpan(maxLineSpan) },
        ) {
            SettingsCard {
                // isChecked is fixed at false because this row acts as a button. The reset itself
                // is not done here.
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.keyboard_reset_to_default),
                        subtitle = stringResource(
                            R.string.keyboard_reset_to_default_desc,
                        ),
                        isChecked = false,
                        onClick = { showResetDialog.value = true },
                        trailingContent = {
                            Icon(
                                imageVector = Icons.Default.RestartAlt,
                                contentDescription = null,
                            )
                        },
                    ),
                )
            }
        }

        // Keyboard Actions Section
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The section title spans the full width, so the action tiles always start on a fresh
            // line.
            keyboardActionsSectionTitle(this)
        }

        // All keyboard keys
        items(
            items = KeyboardAction.entries,
            key = { action -> action.name },
        ) { action ->
            val currentKey = keyboardConfig.value.getKeyCodeForAction(action)
            // Remembering by action keeps the same click handler across recompositions. A new
            // handler is made only if this slot shows a different action.
            val onClick = remember(action) { StartConfigureAction(action, configuringAction) }
            // currentKey comes from keyboardConfig.value inside the item, so replacing the config
            // state re-runs each tile. Enum names are unique, which makes them valid stable item
            // keys.
            KeyboardActionTile(
                action = action,
                currentKey = currentKey,
                onClick = onClick,
                onLongPress = ClearKeyBinding(action, configManager, keyboardConfig),
            )
        }
    }
}
