/*
 * Builds the keyboard settings screen: a grid of settings and action tiles, a dialog that confirms
 * a reset to defaults, and a dialog that captures one hardware key for an action.
 * KeyboardConfigurationScreen reads the stored settings once into state holders and passes them,
 * with the manager, to the grid content and both dialogs. Setting configuringAction opens
 * KeyCaptureDialog, which registers a key handler through onKeyCaptureRequest for as long as it
 * stays in composition. keyCodeLabel turns a key code into the text shown on the tiles and in the
 * capture dialog.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.view.KeyEvent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardAction
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardMode

/**
 * Keyboard configuration: enable the keyboard, split header and body keys, pick a mode, and bind
 * a key to each action. Every change is stored through KeyboardConfigManager as it is made.
 *
 * @param onKeyCaptureRequest receives the handler that should get hardware key codes while a key
 * is being captured; the activity forwards its key presses to it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeyboardConfigurationScreen(
    onBackClick: () -> Unit,
    onKeyCaptureRequest: ((Int) -> Unit) -> Unit = KeyboardConfigurationScreenIgnoreCallback,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // remember has no keys here, so one manager is created per entry into composition and each
    // value below is read from it only once; a value stored elsewhere while the screen is shown
    // does not appear until the screen is composed afresh.
    val configManager = remember { KeyboardConfigManager(context) }
    val keyboardEnabled = remember { mutableStateOf(configManager.isKeyboardEnabled()) }
    val headerBodySplitEnabled = remember { mutableStateOf(configManager.isHeaderBodySplitEnabled()) }
    val keyboardMode = remember { mutableStateOf(configManager.getKeyboardMode()) }
    val keyboardConfig = remember { mutableStateOf(configManager.getKeyboardConfig()) }
    // False keeps the reset confirmation out of composition; true adds it below the grid.
    val showResetDialog = remember { mutableStateOf(false) }
    // Null means no capture dialog; any action opens KeyCaptureDialog for that action, and setting
    // it back to null removes the dialog and, with it, the registered key handler.
    val configuringAction = remember { mutableStateOf<KeyboardAction?>(null) }

    // The grid fits as many columns of at least 180dp as the width allows, counting the 12dp gaps:
    // at 600dp wide the 16dp side padding leaves 568dp, and (568 + 12) / (180 + 12) rounds down to
    // 3 columns.
    Scaffold(
        topBar = { KeyboardConfigurationScreenTopBar(onBackClick)() },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 180.dp),
            modifier = modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = KeyboardConfigurationGridContent(
                keyboardEnabled = keyboardEnabled,
                configManager = configManager,
                headerBodySplitEnabled = headerBodySplitEnabled,
                keyboardMode = keyboardMode,
                keyboardConfig = keyboardConfig,
                showResetDialog = showResetDialog,
                configuringAction = configuringAction,
            )
        )
    }

    // Only keyboardConfig and keyboardMode are handed to the reset button, so the keyboardEnabled
    // and headerBodySplitEnabled states cannot be changed by it and keep their on-screen values.
    if (showResetDialog.value) {
        AlertDialog(
            onDismissRequest = HideResetDialog(showResetDialog),
            icon = keyboardResetDialogIcon,
            title = { Text(stringResource(R.string.keyboard_reset_to_default)) },
            text = { Text(stringResource(R.string.keyboard_reset_to_default_desc)) },
            confirmButton = { ResetDefaultsButton(configManager, keyboardConfig, keyboardMode, showResetDialog) },
            dismissButton = { CancelResetButton(showResetDialog) }
        )
    }

    // currentKey is looked up from keyboardConfig on every recomposition, so the dialog shows the
    // binding as it stands now, or the no-key text if the lookup returns KEYCODE_UNKNOWN.
    configuringAction.value?.let { action ->
        KeyCaptureDialog(
            action = action,
            currentKey = keyboardConfig.value.getKeyCodeForAction(action),
            onKeyCaptured = KeyboardKeyCodeSelected(action, configManager, keyboardConfig, configuringAction),
            onDismiss = ClearConfiguringAction(configuringAction),
            onKeyCaptureRequest = onKeyCaptureRequest
        )
    }
}

/**
 * Waits for one key press and shows it; Save binds it to the action. Keys arrive either through
 * this dialog's own key events or through the handler registered with onKeyCaptureRequest, which
 * is replaced by a no-op when the dialog closes.
 */
@Composable
internal fun KeyCaptureDialog(
    action: KeyboardAction,
    currentKey: Int,
    onKeyCaptured: (Int) -> Unit,
    onDismiss: () -> Unit,
    onKeyCaptureRequest: ((Int) -> Unit) -> Unit
) {
    // Null until a key arrives, which keeps Save disabled; because it is remembered inside the
    // dialog, each new opening starts empty again.
    val capturedKeyCode = remember { mutableStateOf<Int?>(null) }
    val focusRequester = remember { FocusRequester() }

    // Keyed on Unit, so the handler is registered once when the dialog enters composition, not on
    // each recomposition. The dispose step comes from KeyCaptureDialogDisposable and runs when the
    // dialog leaves composition. The activity's onKeyDown keeps routing every key here until the
    // handler it holds is KeyCaptureDialogNoOp again.
    DisposableEffect(Unit) {
        onKeyCaptureRequest(KeyCaptureDialogKeyHandler(capturedKeyCode))
        KeyCaptureDialogDisposable(onKeyCaptureRequest)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(action.displayNameResId), fontWeight = FontWeight.Bold) },
        text = {
            // Focus is asked for inside the dialog's own composition, once its column is attached.
            LaunchedEffect(Unit) {
                // The column's onPreviewKeyEvent only sees key events while it, or something
                // inside it, holds focus. focusable() lets it take focus, and this request gives
                // it focus without a tap.
                focusRequester.requestFocus()
            }
            Column(
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent(KeyCaptureDialogKeyDownFilter(capturedKeyCode))
                    .focusable(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(stringResource(R.string.keyboard_press_any_key))
                // Shows the binding in effect before this capture, so the user can compare it with
                // the new key shown below.
                Text(stringResource(R.string.keyboard_current_key, keyCodeLabel(currentKey)))
                // Switches from the press-key prompt to the captured key's name as soon as
                // capturedKeyCode is set.
                Text(
                    text = capturedKeyCode.value?.let { stringResource(R.string.keyboard_new_key, keyCodeLabel(it)) }
                        ?: stringResource(R.string.keyboard_press_key),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = KeyCaptureDialogConfirm(capturedKeyCode, onKeyCaptured),
                enabled = capturedKeyCode.value != null,
                content = keyCaptureDialogSaveLabel
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}

/**
 * The three keyboard modes, each with its description. Selecting the current mode again is
 * reported too; the caller decides whether anything changes.
 */
@Composable
internal fun KeyboardModeSelectorContent(
    selectedMode: KeyboardMode,
    onModeSelected: (KeyboardMode) -> Unit
) {
    // The row and its radio button both report a mode as its key string, and this turns it back
    // with KeyboardMode.fromKey. fromKey must return the same mode for each mode's key, or a tap
    // reports a different mode.
    val onModeKeySelected: (String) -> Unit = { key -> onModeSelected(KeyboardMode.fromKey(key)) }
    Column {
        Text(
            text = stringResource(R.string.keyboard_mode_title),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = stringResource(R.string.keyboard_mode_desc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Fixed display order, with the title and description for each mode; a new KeyboardMode
        // appears here only once it gets its own Triple.
        listOf(
            Triple(KeyboardMode.KITCHEN, R.string.keyboard_mode_kitchen, R.string.keyboard_mode_kitchen_desc),
            Triple(KeyboardMode.CONVENTIONAL, R.string.keyboard_mode_conventional, R.string.keyboard_mode_conventional_desc),
            Triple(KeyboardMode.CUSTOM, R.string.keyboard_mode_custom, R.string.keyboard_mode_custom_desc)
        ).forEach { (mode, titleRes, descRes) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = ModeSelectActionA(onModeKeySelected, mode.key))
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The radio button handles its own taps, so it gets a click action too; tapping it
                // or anywhere else in the row reports the same mode.
                RadioButton(selected = mode == selectedMode, onClick = ModeSelectActionB(onModeKeySelected, mode.key))
                Spacer(modifier = Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(titleRes), color = MaterialTheme.colorScheme.onSurface)
                    Text(
                        text = stringResource(descRes),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * One action with its bound key. A tap starts capturing a new key; a long press or the clear
 * button removes the binding.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun KeyboardActionTile(
    action: KeyboardAction,
    currentKey: Int,
    onClick: () -> Unit,
    onLongPress: () -> Unit
) {
    // KEYCODE_UNKNOWN (0) marks an action with no key bound; it dims the key label and disables
    // the clear button.
    val isCleared = currentKey == KeyEvent.KEYCODE_UNKNOWN
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(action.displayNameResId),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium
                )
                // For a cleared action this is the no-key text from keyCodeLabel in
                // onSurfaceVariant; a bound key is shown in the primary colour.
                Text(
                    text = keyCodeLabel(currentKey),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isCleared) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary
                )
                Text(
                    text = stringResource(R.string.keyboard_tap_to_configure),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The clear button runs the same callback as a long press and is disabled while
            // nothing is bound, so an already cleared action cannot be cleared from here, though a
            // long press still calls onLongPress.
            IconButton(onClick = onLongPress, enabled = !isCleared) {
                KeyboardActionTileClearIcon(isCleared)()
            }
        }
    }
}

/**
 * Readable name of a key code; 0 (KEYCODE_UNKNOWN) means no key is bound.
 */
@Composable
internal fun keyCodeLabel(keyCode: Int): String = when (keyCode) {
    // 0 is checked first and gets its own text, so an unbound action never reaches
    // keyCodeToString.
    KeyEvent.KEYCODE_UNKNOWN -> stringResource(R.string.keyboard_no_key_assigned)
    // These keys get localized names. Any other code goes to the else branch, where
    // KeyEvent.keyCodeToString minus the KEYCODE_ prefix shows KEYCODE_A (29) as "A" and
    // KEYCODE_F1 as "F1". A code Android does not know comes back as its number, which
    // removePrefix leaves unchanged.
    KeyEvent.KEYCODE_DPAD_UP -> stringResource(R.string.key_arrow_up)
    KeyEvent.KEYCODE_DPAD_DOWN -> stringResource(R.string.key_arrow_down)
    KeyEvent.KEYCODE_DPAD_LEFT -> stringResource(R.string.key_arrow_left)
    KeyEvent.KEYCODE_DPAD_RIGHT -> stringResource(R.string.key_arrow_right)
    KeyEvent.KEYCODE_ENTER -> stringResource(R.string.key_enter)
    KeyEvent.KEYCODE_ESCAPE -> stringResource(R.string.key_escape)
    KeyEvent.KEYCODE_MENU -> stringResource(R.string.key_menu)
    KeyEvent.KEYCODE_PAGE_UP -> stringResource(R.string.key_page_up)
    KeyEvent.KEYCODE_PAGE_DOWN -> stringResource(R.string.key_page_down)
    KeyEvent.KEYCODE_SPACE -> stringResource(R.string.key_space)
    KeyEvent.KEYCODE_TAB -> stringResource(R.string.key_tab)
    else -> KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_")
}
