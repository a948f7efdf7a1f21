/*
 * Builds the AlertDialogs opened from the settings screen: language, the gesture that completes an
 * order, the transfer and annulation display modes, and a password dialog plus a final yes/no
 * dialog for clearing data. Option lists are drawn with the private SettingsRadioOption row.
 * Choices leave through the callbacks that are passed in; only the language dialog is handed
 * SettingsManager, which it passes on to LanguageSelectionAction. The caller decides whether each
 * dialog is shown, and every dialog uses the same surface and onSurface colors.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.utils.AnulationActionMode
import pt.xd.kitchendisplay.utils.TransferActionMode

/**
 * One selectable option: the whole row and its radio button both call onClick.
 */
@Composable
private fun SettingsRadioOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Spacing and text size come from responsiveDimens instead of fixed dp values, so they follow
    // whatever it returns for the current screen.
    val dimens = responsiveDimens()
    // clickable comes before padding in the chain, so the tappable area includes the vertical
    // padding and not only the height of the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = dimens.paddingSmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Passing the same handler keeps the button tappable with the same result as the row. With
        // a null onClick the button would only display the selection.
        RadioButton(selected = selected, onClick = onClick)
        Spacer(modifier = Modifier.width(dimens.paddingMedium))
        Text(text = label, color = MaterialTheme.colorScheme.onSurface, fontSize = dimens.textLarge)
    }
}

/**
 * Lists the languages; picking one stores it and restarts the app so the new locale applies.
 */
@Composable
internal fun LanguageSelectionDialog(
    languagesList: List<Pair<String, String>>,
    currentLanguage: String,
    settingsManager: SettingsManager,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.language), fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Each pair is destructured as (id, name): id is compared with currentLanguage and
                // given to the action, while name is the text shown. For example, with
                // currentLanguage "en" only the pair ("en", "English") is marked; if no id
                // matches, no row is selected.
                languagesList.forEach { (id, name) ->
                    SettingsRadioOption(
                        label = name,
                        selected = id == currentLanguage,
                        onClick = LanguageSelectionAction(settingsManager, id, onDismiss)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Chooses the gesture that completes an order: long press or double click.
 */
@Composable
internal fun CompleteOrderActionDialog(
    currentAction: String,
    onActionSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The two selection handlers receive onActionSelected but not onDismiss. The dialog therefore
    // closes only through OK or onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = applicationSettingsCompleteOrderActionDialogTitle,
        text = {
            Column {
                Text(
                    text = stringResource(R.string.complete_order_action_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(responsiveDimens().paddingMedium))
                // long_press is the fallback. Any value other than "double_click", including an
                // empty or unknown string, marks this row, so exactly one of the two options is
                // always selected.
                SettingsRadioOption(
                    label = stringResource(R.string.complete_order_action_long_press),
                    selected = currentAction != "double_click",
                    onClick = CompleteOrderActionSelection(onActionSelected, "long_press")
                )
                // Each option is built with its own wrapper class and a fixed value string, which
                // is the value that reaches onActionSelected.
                SettingsRadioOption(
                    label = stringResource(R.string.complete_order_action_double_click),
                    selected = currentAction == "double_click",
                    onClick = CompleteOrderActionSelectionAlternate(onActionSelected, "double_click")
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, content = applicationSettingsDialogOkLabel)
        },
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Chooses how a received transfer is shown. The current mode is sanitized before it is compared.
 */
@Composable
internal fun TransferActionModeDialog(
    currentMode: String,
    onModeSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The stored string is sanitized once per composition, and only the sanitized value is
    // compared with the listed modes. If it matches none of them, no row appears selected.
    val selected = TransferActionMode.sanitize(currentMode)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.transfer_action_setting), fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(
                    text = stringResource(R.string.transfer_action_setting_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(responsiveDimens().paddingMedium))
                // The order of this list sets the order of the rows on screen. A click passes the
                // mode constant itself to onModeSelected, not its label, and the dialog stays open
                // afterwards.
                listOf(
                    TransferActionMode.REQUIRE_READING_CONFIRMATION,
                    TransferActionMode.SHOW_NOTIFICATION_WITH_LABEL,
                    TransferActionMode.HIDE_TRANSFERS
                ).forEach { mode ->
                    SettingsRadioOption(
                        label = getTransferActionModeSubtitleForList(mode),
                        selected = mode == selected,
                        onClick = { onModeSelected(mode) }
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, content = applicationSettingsDialogOkLabel)
        },
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Chooses how a received annulation is shown. Annulation has only two modes.
 */
@Composable
internal fun AnulationActionModeDialog(
    currentMode: String,
    onModeSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Follows the same pattern as the transfer dialog but uses AnulationActionMode's own sanitize,
    // so the two settings are normalized separately.
    val selected = AnulationActionMode.sanitize(currentMode)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.anulation_action_setting), fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(
                    text = stringResource(R.string.anulation_action_setting_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(responsiveDimens().paddingMedium))
                // Only these two modes can be picked here. There is no hide option, unlike the
                // transfer dialog.
                listOf(
                    AnulationActionMode.REQUIRE_READING_CONFIRMATION,
                    AnulationActionMode.SHOW_NOTIFICATION_WITH_LABEL
                ).forEach { mode ->
                    SettingsRadioOption(
                        label = getAnulationActionModeSubtitleForList(mode),
                        selected = mode == selected,
                        onClick = { onModeSelected(mode) }
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, content = applicationSettingsDialogOkLabel)
        },
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Asks for the password before all data may be cleared. The typed text goes to onConfirm, which
 * decides; a refused password shows incorrect_password under the field.
 */
@Composable
internal fun ClearDataPasswordDialog(
    passwordError: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // remember keeps the typed text across recompositions, for example when passwordError becomes
    // true, so the user can edit and retry. The text is lost once the dialog leaves composition.
    val password = remember { mutableStateOf("") }
    // One dismiss handler, which also receives the password state, serves both outside taps and
    // the Cancel button.
    val dismiss = ClearDataDismissAction(onDismiss, password)
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(stringResource(R.string.enter_password), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(responsiveDimens().paddingSmall)) {
                // PasswordVisualTransformation only masks what is drawn; password.value holds the
                // plain text that the confirm action reads. isError ties the field's error styling
                // to the same flag as the message below it.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = ClearDataPasswordChangeAction(password),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.password_label)) },
                    visualTransformation = PasswordVisualTransformation(),
                    isError = passwordError,
                    singleLine = true
                )
                // The message depends only on the caller's passwordError. This dialog never
                // changes that value, so the message stays until the caller clears it.
                if (passwordError) {
                    Text(
                        text = stringResource(R.string.incorrect_password),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = ClearDataConfirmAction(onConfirm, password), content = applicationSettingsDialogOkLabel)
        },
        dismissButton = {
            TextButton(onClick = dismiss) { Text(stringResource(R.string.cancel)) }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Last confirmation before everything is cleared; only Yes calls onConfirm.
 */
@Composable
internal fun ClearDataConfirmationDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // This dialog keeps no state of its own. Yes calls onConfirm directly, while No and outside
    // taps both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.clear_all_data), fontWeight = FontWeight.Bold) },
        text = { Text(stringResource(R.string.clear_data_confirmation)) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The error color marks Yes as the destructive choice, which matches the error
                // tint of the clear-all-data icon.
                Text(stringResource(R.string.yes), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.no)) }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurface
    )
}
