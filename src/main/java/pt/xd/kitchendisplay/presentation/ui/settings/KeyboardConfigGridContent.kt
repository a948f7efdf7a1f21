/*
 * Builds the keyboard settings screen as an adaptive grid of cards, driven by MutableState values
 * owned by the caller. Each control writes to KeyboardConfigManager first and then updates the
 * matching state, so the screen recomposes with what was saved. The enable switch gates everything
 * else: when it is off, only its own card appears. Binding a key takes two steps: a tile tap
 * stores the action in configuringActionState, and KeyboardKeyCodeSelected later saves the key and
 * clears that state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardAction
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfig
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardMode

// Scaffold content: the settings grid, padded by the scaffold's insets.
@Composable
private fun KeyboardConfigGridContent(
    paddingValues: PaddingValues,
    modifier: Modifier,
    keyboardEnabledState: androidx.compose.runtime.MutableState<Boolean>,
    configManager: KeyboardConfigManager,
    headerBodySplitEnabledState: androidx.compose.runtime.MutableState<Boolean>,
    keyboardModeState: androidx.compose.runtime.MutableState<KeyboardMode>,
    keyboardConfigState: androidx.compose.runtime.MutableState<KeyboardConfig>,
    showResetDialogState: androidx.compose.runtime.MutableState<Boolean>,
    configuringActionState: androidx.compose.runtime.MutableState<KeyboardAction?>
) {
    // Adaptive columns give at least one column, none narrower than 180dp. For example, 600dp of
    // width less 32dp of horizontal padding gives (568+12)/(180+12), or 3 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 180.dp),
        modifier = modifier
            .fillMaxSize()
            .padding(paddingValues),

        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            // A disabled keyboard shows this card on surfaceVariant and an enabled one on surface,
            // so the off state looks muted.
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = if (keyboardEnabledState.value)
                        MaterialTheme.colorScheme.surface
                    else
                        MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The manager is written before the mode is read back, so getKeyboardMode sees
                    // the new enabled flag; the mode is taken from the manager rather than worked
                    // out here.
                    Switch(
                        checked = keyboardEnabledState.value,
                        onCheckedChange = {
                            configManager.setKeyboardEnabled(it)
                            keyboardEnabledState.value = it
                            keyboardModeState.value = configManager.getKeyboardMode()
                        }
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = "Enable Keyboard",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }


        // The split toggle, key tiles and reset card exist only while the keyboard is enabled;
        // turning it off removes them from the grid.
        if (keyboardEnabledState.value) {
            item {
                Card {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Saves the split flag through the manager and mirrors it into local state
                        // so the switch reflects the change.
                        Switch(
                            checked = headerBodySplitEnabledState.value,
                            onCheckedChange = {
                                configManager.setHeaderBodySplitEnabled(it)
                                headerBodySplitEnabledState.value = it
                            }
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Split Header/Body",
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Text(
                                text = "When enabled, assign separate keys for header (current state) and body (modifiers/options) navigation",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }


            // One tile per KeyboardAction entry, in declaration order. The key shown is read from
            // keyboardConfigState, so replacing that state's value after a rebind or reset
            // recomposes the tiles. A tap only records which action awaits a key, and a long press
            // hands the action to ClearKeyBinding, built anew on each recomposition.
            items(KeyboardAction.entries) { action ->
                KeyboardActionTile(
                    action = action,
                    currentKey = keyboardConfigState.value.getKeyCodeForAction(action),
                    onClick = { configuringActionState.value = action },
                    onLongPress = ClearKeyBinding(action, configManager, keyboardConfigState)
                )
            }


            item {
                Card {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only opens the confirmation dialog; the reset itself happens in
                        // ResetDefaultsButton, and cancelling goes through CancelResetButton.
                        OutlinedButton(
                            onClick = { showResetDialogState.value = true }
                        ) {
                            Text("Reset to Default")
                        }
                    }
                }
            }
        }
    }
}
