/*
 * Builds the cards of the interface settings screen out of SettingsItem rows, plus one shared
 * single-choice dialog for the settings that pick among several values. Each card takes current
 * values from its caller and reports changes through callbacks; most inline handlers here call the
 * callback first and then write the same value to SettingsManager, so the caller's state and the
 * stored setting stay in step. Dialog visibility lives in remembered flags local to each card: a
 * row click sets a flag, the dialog renders while it is true, and its dismiss action clears it.
 * Private label helpers turn stored mode strings into display text and fall back to a default
 * label for values they do not recognise.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.ui.components.SliderWithSteppers
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.IdentificationMode
import pt.xd.kitchendisplay.utils.OrderNumberDisplayMode
import pt.xd.kitchendisplay.utils.TimerDisplayMode

/**
 * One option of a choice dialog: its label, whether it is the current value, the row click and
 * the radio button click.
 */
internal class ChoiceOption(
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit,
    val onRadioClick: () -> Unit = onClick
)

/**
 * Single-choice dialog. Picking an option only calls its handler; closing is left to it or to
 * onDismiss.
 */
@Composable
internal fun ChoiceDialog(
    title: String,
    options: List<ChoiceOption>,
    onDismiss: () -> Unit
) {
    /**
     * Row padding, the gap after the radio button and the label size all come from
     * responsiveDimens rather than fixed values.
     */
    val dimens = responsiveDimens()
    /**
     * There is no confirm action of its own. The only button is a cancel button wired to
     * onDismiss, and tapping outside or pressing back also calls onDismiss, so every way out other
     * than an option's handler goes through that one callback.
     */
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Options render in list order, and the dialog does not enforce a single
                // selection. The caller decides which flags are true: exactly one in the sort and
                // mode dialogs, none in the client mode type dialog.
                options.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = option.onClick)
                            .padding(vertical = dimens.paddingSmall),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The radio button has its own click target. ChoiceOption defaults
                        // onRadioClick to onClick, so tapping the row or the radio acts the same
                        // unless the caller passes a separate handler.
                        RadioButton(selected = option.selected, onClick = option.onRadioClick)
                        Spacer(modifier = Modifier.width(dimens.paddingMedium))
                        // Label colour is set explicitly to onSurface, matching the
                        // textContentColor given to the dialog below.
                        Text(option.label, color = MaterialTheme.colorScheme.onSurface, fontSize = dimens.textLarge)
                    }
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
 * Sorting: organize by preparation time, suggest time, force chronological order and the sort
 * direction. Each change goes to the screen callback first and is then stored.
 */
@Composable
fun TimeSettingsCard(
    organizeByTime: Boolean,
    suggestTime: Boolean,
    forceChronological: Boolean,
    orderSortAscending: Boolean,
    onOrganizeByTimeChange: (Boolean) -> Unit,
    onSuggestTimeChange: (Boolean) -> Unit,
    onForceChronologicalChange: (Boolean) -> Unit,
    onOrderSortAscendingChange: (Boolean) -> Unit,
    settingsManager: SettingsManager
) {
    // Local to this composable. It starts false each time the card enters composition, is handed
    // to OrderSortDialogOpen on the last row, and the dialog at the end shows while it is true.
    val showOrderSortDialog = remember { mutableStateOf(false) }
    SettingsCard {
        // Each switch row gets the caller's current value and a handler object built from the
        // caller's callback and the shared SettingsManager.
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.orderbypreparationtime),
                isChecked = organizeByTime,
                onCheckedChange = OrganizeByTimeChange(onOrganizeByTimeChange, settingsManager)
            )
        )
        SettingsDivider()
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.prepareproductsbytime),
                subtitle = stringResource(R.string.prepareproductsbytimedesc),
                isChecked = suggestTime,
                onCheckedChange = SuggestTimeChange(onSuggestTimeChange, settingsManager)
            )
        )
        SettingsDivider()
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.forceorderbytime),
                subtitle = stringResource(R.string.forceorderbytimedesc),
                isChecked = forceChronological,
                onCheckedChange = ForceChronologicalChange(onForceChronologicalChange, settingsManager)
            )
        )
        SettingsDivider()
        // This row has no checkbox and opens the direction dialog. Its subtitle shows the current
        // direction, e.g. orderSortAscending = false shows the descending text.
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.order_sort_direction),
                subtitle = stringResource(if (orderSortAscending) R.string.order_sort_ascending else R.string.order_sort_descending),
                showCheckbox = false,
                onClick = OrderSortDialogOpen(showOrderSortDialog)
            )
        )
    }

    // The dialog stays open while the flag is true, and every exit sets the flag back to false
    // through onDismiss.
    if (showOrderSortDialog.value) {
        val onDismiss = { showOrderSortDialog.value = false }
        // Reports the direction to the caller and then stores it, but does not close the dialog
        // itself. Instead, onDismiss is handed to each option's handler together with the
        // direction.
        val onAscendingSelected: (Boolean) -> Unit = { ascending ->
            onOrderSortAscendingChange(ascending)
            settingsManager.orderSortAscending = ascending
        }
        // Exactly one option is marked, since the two selected flags are orderSortAscending and
        // its negation. Row clicks and radio clicks use different handler classes that are built
        // with the same direction and dismiss action.
        ChoiceDialog(
            title = stringResource(R.string.order_sort_direction),
            options = listOf(
                ChoiceOption(
                    label = stringResource(R.string.order_sort_ascending_default),
                    selected = orderSortAscending,
                    onClick = OrderSortDirectionSelected(onAscendingSelected, true, onDismiss),
                    onRadioClick = OrderSortDirectionSelectedAlt(onAscendingSelected, true, onDismiss)
                ),
                ChoiceOption(
                    label = stringResource(R.string.order_sort_descending),
                    selected = !orderSortAscending,
                    onClick = OrderSortDirectionSelected(onAscendingSelected, false, onDismiss),
                    onRadioClick = OrderSortDirectionSelectedAlt(onAscendingSelected, false, onDismiss)
                )
            ),
            onDismiss = onDismiss
        )
    }
}

/**
 * What a card shows: timer mode, identification, the optional header and body fields, delivery
 * time and date, and client mode with its type and expiry time.
 */
@Composable
fun DisplaySettingsCard(
    state: DisplaySettingsState,
    callbacks: DisplaySettingsCallbacks,
    settingsManager: SettingsManager
) {
    // Supplies the text size for the expiry label further down.
    val dimens = responsiveDimens()
    // One flag per dialog. Each starts false, and the matching dialog at the end of the function
    // renders while its flag is true.
    val showTimerDisplayModeDialog = remember { mutableStateOf(false) }
    val showIdentificationModeDialog = remember { mutableStateOf(false) }
    val showOrderNumberDisplayModeDialog = remember { mutableStateOf(false) }
    val showClientModeTypeDialog = remember { mutableStateOf(false) }
    // Client mode is not part of DisplaySettingsState. It is read once from SettingsManager when
    // the card first composes and then kept here, and remember has no keys, so a stored change
    // made elsewhere is not seen until the card leaves composition and comes back.
    val isClientMode = remember { mutableStateOf(settingsManager.isClientModeActive) }
    // Kept as a Float for the slider while the stored value is an Int, e.g. a stored 15 becomes
    // 15.0 here.
    val clientModeExpirationMinutes = remember { mutableFloatStateOf(settingsManager.clientModeExpirationMinutes.toFloat()) }

    SettingsCard {
        // This row has no checkbox and opens the timer mode dialog. Its subtitle is the label for
        // the current mode.
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.timer_display_mode),
                subtitle = timerDisplayModeLabel(state.timerDisplayMode),
                showCheckbox = false,
                onClick = DisplayShowTimerDisplayModeDialog(showTimerDisplayModeDialog)
            )
        )
        SettingsDivider()
        // Works like the timer row: the subtitle shows the current identification mode, and a
        // click opens its dialog.
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.identification_mode),
                subtitle = identificationModeLabel(state.identificationMode),
                showCheckbox = false,
                onClick = DisplayShowIdentificationModeDialog(showIdentificationModeDialog)
            )
        )
        SettingsDivider()
        // Every switch from here on shows one field of state and hands changes to a handler built
        // from the callbacks and SettingsManager, unless the row has its own inline lambda.
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.showextendertype),
                subtitle = stringResource(R.string.showextendertypedesc),
                isChecked = state.showExtenderType,
                onCheckedChange = DisplayShowExtenderTypeChange(callbacks, settingsManager)
            )
        )
        SettingsDivider()
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.showcustomername),
                subtitle = stringResource(R.string.showcustomernamedesc),
                isChecked = state.showCustomerName,
                onCheckedChange = DisplayShowCustomerNameChange(callbacks, settingsManager)
            )
        )
        SettingsDivider()
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.showextrainfo),
                subtitle = stringResource(R.string.showextrainfodesc),
                isChecked = state.showExtraInfo,
                onCheckedChange = DisplayShowExtraInfoChange(callbacks, settingsManager)
            )
        )
        SettingsDivider()
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.showordernumber),
                subtitle = stringResource(R.string.showordernumberdesc),
                isChecked = state.showOrderNumber,
                onCheckedChange = DisplayShowOrderNumberChange(callbacks, settingsManager)
            )
        )
        // The number format matters only while the order number is shown.
        if (state.showOrderNumber) {
            SettingsItem(
                SettingsItemConfig(
                    title = stringResource(R.string.order_number_display_mode),
                    subtitle = orderNumberDisplayModeLabel(state.orderNumberDisplayMode),
                    showCheckbox = false,
                    onClick = DisplayShowOrderNumberDisplayModeDialog(showOrderNumberDisplayModeDialog)
                )
            )
        }
        // This divider is drawn whether or not the optional number format row above is shown, so
        // hiding that row still leaves exactly one divider between the two switches.
        SettingsDivider()
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.showemployee),
                subtitle = stringResource(R.string.showemployeedesc),
                isChecked = state.showEmployee,
                onCheckedChange = DisplayShowEmployeeChange(callbacks, settingsManager)
            )
        )
        SettingsDivider()
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.show_articles),
                subtitle = stringResource(R.string.show_articles_desc),
                isChecked = state.showArticles,
                onCheckedChange = DisplayShowArticlesChange(callbacks, settingsManager)
            )
        )
        SettingsDivider()
        // Unlike the wrapped rows, this lambda writes to SettingsManager itself. When the switch
        // is turned off it clears only the stored orderByDeliveryTime;
        // callbacks.onOrderByDeliveryTimeChange is not called here.
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.show_delivery_time),
                subtitle = stringResource(R.string.show_delivery_time_desc),
                isChecked = state.showDeliveryTime,
                onCheckedChange = { enabled ->
                    callbacks.onShowDeliveryTimeChange(enabled)
                    settingsManager.showDeliveryTime = enabled
                    // Hiding the delivery time also turns off ordering by it.
                    if (!enabled) settingsManager.orderByDeliveryTime = false
                }
            )
        )
        SettingsDivider()
        // Calls the callback and then stores the flag. Nothing else depends on it in this card.
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.show_delivery_date),
                subtitle = stringResource(R.string.show_delivery_date_desc),
                isChecked = state.showDeliveryDate,
                onCheckedChange = { enabled ->
                    callbacks.onShowDeliveryDateChange(enabled)
                    settingsManager.showDeliveryDate = enabled
                }
            )
        )
        SettingsDivider()
        // Passes enabled = state.showDeliveryTime, so this row's enabled flag follows whether the
        // delivery time is shown.
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.order_by_delivery_time),
                subtitle = stringResource(R.string.order_by_delivery_time_desc),
                isChecked = state.orderByDeliveryTime,
                onCheckedChange = { enabled ->
                    callbacks.onOrderByDeliveryTimeChange(enabled)
                    settingsManager.orderByDeliveryTime = enabled
                },
                enabled = state.showDeliveryTime
            )
        )
        SettingsDivider()
        // Turning client mode on asks for its type first; turning it off restores the display
        // settings saved when it was activated.
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.client_mode),
                subtitle = stringResource(R.string.client_mode_desc),
                isChecked = isClientMode.value,
                onCheckedChange = { enabled ->
                    if (enabled) {
                        // Turning the switch on does not set isClientMode here. The switch stays
                        // off until a type is picked in the dialog, and dismissing the dialog
                        // leaves it off.
                        DisplayShowClientModeTypeDialog(showClientModeTypeDialog)()
                    } else {
                        // Turning the switch off goes through DisplayClientModeActivate, built
                        // with the callbacks and the local switch state and invoked at once.
                        DisplayClientModeActivate(callbacks, isClientMode)()
                    }
                }
            )
        )
        // This row has no checkbox. The trailing text shows the local float as whole minutes, e.g.
        // 15.0 shows as 15.
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.client_mode_expiration_time),
                subtitle = stringResource(R.string.client_mode_expiration_time_desc),
                showCheckbox = false,
                trailingContent = {
                    Text(
                        text = stringResource(R.string.client_mode_expiration_time_minutes, clientModeExpirationMinutes.floatValue.toInt()),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = dimens.textMedium
                    )
                }
            )
        )
        // The range is 1 to 60 minutes in steps of 1. Each change updates the local float used by
        // the label above and stores the value straight away as an Int, e.g. 30.0 is stored as 30;
        // toInt drops any fraction.
        SliderWithSteppers(
            value = clientModeExpirationMinutes.floatValue,
            onValueChange = { minutes ->
                clientModeExpirationMinutes.floatValue = minutes
                settingsManager.clientModeExpirationMinutes = minutes.toInt()
            },
            valueRange = 1f..60f,
            step = 1f,
            modifier = Modifier.fillMaxWidth()
        )
    }

    // Picking a mode reports it, stores it and closes the dialog, in that order. The list is NONE,
    // ELAPSED and CLOCK, and the entry equal to the current mode is marked.
    if (showTimerDisplayModeDialog.value) {
        val onDismiss = { showTimerDisplayModeDialog.value = false }
        val onModeSelected: (String) -> Unit = { mode ->
            callbacks.onTimerDisplayModeChange(mode)
            settingsManager.timerDisplayMode = mode
            onDismiss()
        }
        // Row clicks and radio clicks get separate handler classes, each built with the same
        // onModeSelected and mode.
        ChoiceDialog(
            title = stringResource(R.string.timer_display_mode),
            options = listOf(TimerDisplayMode.NONE, TimerDisplayMode.ELAPSED, TimerDisplayMode.CLOCK).map { mode ->
                ChoiceOption(
                    label = timerDisplayModeLabel(mode),
                    selected = state.timerDisplayMode == mode,
                    onClick = TimerDisplayModeSelected(onModeSelected, mode),
                    onRadioClick = TimerDisplayModeSelectedAlt(onModeSelected, mode)
                )
            },
            onDismiss = onDismiss
        )
    }

    // The handler here is built inline and no onRadioClick is passed, so the radio button falls
    // back to the same lambda as the row: report, store, close.
    if (showIdentificationModeDialog.value) {
        val onDismiss = { showIdentificationModeDialog.value = false }
        // An option is marked only when the current value equals one of the four listed modes. An
        // unrecognised stored value marks none, even though the row's subtitle shows the all label
        // for it.
        ChoiceDialog(
            title = stringResource(R.string.identification_mode),
            options = listOf(
                IdentificationMode.ALL,
                IdentificationMode.TABLE_ONLY,
                IdentificationMode.DELIVERY_NUMBER_ONLY,
                IdentificationMode.NONE
            ).map { mode ->
                ChoiceOption(
                    label = identificationModeLabel(mode),
                    selected = state.identificationMode == mode,
                    onClick = {
                        callbacks.onIdentificationModeChange(mode)
                        settingsManager.identificationMode = mode
                        onDismiss()
                    }
                )
            },
            onDismiss = onDismiss
        )
    }

    // This dialog can only be opened from the row that exists while the order number is shown. Its
    // handler reports, stores and closes, like the timer one.
    if (showOrderNumberDisplayModeDialog.value) {
        val onDismiss = { showOrderNumberDisplayModeDialog.value = false }
        val onModeSelected: (String) -> Unit = { mode ->
            callbacks.onOrderNumberDisplayModeChange(mode)
            settingsManager.orderNumberDisplayMode = mode
            onDismiss()
        }
        // selected compares the raw current value with each mode, while the row's subtitle label
        // first passes that value through OrderNumberDisplayMode.sanitize.
        ChoiceDialog(
            title = stringResource(R.string.order_number_display_mode),
            options = listOf(
                OrderNumberDisplayMode.NUMBER_ONLY,
                OrderNumberDisplayMode.LABELLED,
                OrderNumberDisplayMode.HASH
            ).map { mode ->
                ChoiceOption(
                    label = orderNumberDisplayModeLabel(mode),
                    selected = state.orderNumberDisplayMode == mode,
                    onClick = OrderNumberDisplayModeSelected(onModeSelected, mode),
                    onRadioClick = OrderNumberDisplayModeSelectedAlt(onModeSelected, mode)
                )
            },
            onDismiss = onDismiss
        )
    }

    // Choosing a type calls onClientModeActivate with it and only then turns the local switch on,
    // so the switch reads on only after an activation call. Nothing is written to SettingsManager
    // here.
    if (showClientModeTypeDialog.value) {
        val onDismiss = { showClientModeTypeDialog.value = false }
        val onTypeSelected: (String) -> Unit = { type ->
            callbacks.onClientModeActivate(type)
            isClientMode.value = true
            onDismiss()
        }
        // Both options have selected = false, so no radio is marked. The value passed on is the
        // fixed string of the chosen option, "normal" or "steps".
        ChoiceDialog(
            title = stringResource(R.string.client_mode_type_title),
            options = listOf(
                ChoiceOption(
                    label = stringResource(R.string.client_mode_type_normal),
                    selected = false,
                    onClick = ClientModeTypeDialogFirstSelect(onTypeSelected, "normal")
                ),
                ChoiceOption(
                    label = stringResource(R.string.client_mode_type_steps),
                    selected = false,
                    onClick = ClientModeTypeDialogSecondSelect(onTypeSelected, "steps")
                )
            ),
            onDismiss = onDismiss
        )
    }
}

/**
 * Grouping of similar products and of orders from the same table.
 */
@Composable
fun GroupingSettingsCard(
    state: GroupingSettingsState,
    callbacks: GroupingSettingsCallbacks,
    settingsManager: SettingsManager
) {
    // Stateless apart from its parameters: every row shows a field of GroupingSettingsState, and
    // changes go to the callbacks and SettingsManager.
    SettingsCard {
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.simplifygrouped),
                subtitle = stringResource(R.string.simplifygroupeddesc),
                isChecked = state.simplifyGrouped,
                onCheckedChange = GroupingSimplifyGroupedChange(callbacks, settingsManager)
            )
        )
        SettingsDivider()
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.showshortdescription),
                subtitle = stringResource(R.string.showshortdescriptiondesc),
                isChecked = state.showShortDescription,
                onCheckedChange = GroupingShowShortDescriptionChange(callbacks, settingsManager)
            )
        )
        SettingsDivider()
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.shouldgroup),
                subtitle = stringResource(R.string.shouldgroupdesc),
                isChecked = state.shouldGroup,
                onCheckedChange = GroupingShouldGroupChange(callbacks, settingsManager)
            )
        )
        SettingsDivider()
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.show_table_in_grouped),
                subtitle = stringResource(R.string.show_table_in_grouped_desc),
                isChecked = state.showTableInGrouped,
                onCheckedChange = GroupingShowTableInGroupedChange(callbacks, settingsManager)
            )
        )
        SettingsDivider()
        // The only inline handler in this card: it calls the callback, then stores the flag.
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.group_orders_by_table),
                subtitle = stringResource(R.string.group_orders_by_table_desc),
                isChecked = state.groupOrdersByTable,
                onCheckedChange = { enabled ->
                    callbacks.onGroupOrdersByTableChange(enabled)
                    settingsManager.groupOrdersByTable = enabled
                }
            )
        )
    }
}

/**
 * Void (cancelled) orders shown first.
 */
@Composable
fun PrioritySettingsCard(
    voidPriority: Boolean,
    onVoidPriorityChange: (Boolean) -> Unit,
    settingsManager: SettingsManager
) {
    // A single switch, so there is no divider. The handler is built from the caller's callback and
    // SettingsManager.
    SettingsCard {
        SettingsItem(
            SettingsItemConfig(
                title = stringResource(R.string.voidpriority),
                subtitle = stringResource(R.string.voidprioritydesc),
                isChecked = voidPriority,
                onCheckedChange = PriorityVoidChange(onVoidPriorityChange, settingsManager)
            )
        )
    }
}

/**
 * Matches only NONE and CLOCK. ELAPSED and any unknown string both get the elapsed label. The
 * function is composable because stringResource is.
 */
@Composable
private fun timerDisplayModeLabel(mode: String): String = stringResource(
    when (mode) {
        TimerDisplayMode.NONE -> R.string.timer_display_mode_none
        TimerDisplayMode.CLOCK -> R.string.timer_display_mode_clock
        else -> R.string.timer_display_mode_elapsed
    }
)

/**
 * Matches three modes. Any other value, ALL or one not listed, gets the all label.
 */
@Composable
private fun identificationModeLabel(mode: String): String = stringResource(
    when (mode) {
        IdentificationMode.TABLE_ONLY -> R.string.identification_mode_table_only
        IdentificationMode.DELIVERY_NUMBER_ONLY -> R.string.identification_mode_delivery_number_only
        IdentificationMode.NONE -> R.string.identification_mode_none
        else -> R.string.identification_mode_all
    }
)

/**
 * The value goes through OrderNumberDisplayMode.sanitize before matching. Anything other than
 * LABELLED or HASH after that gets the number-only label.
 */
@Composable
private fun orderNumberDisplayModeLabel(mode: String): String = stringResource(
    when (OrderNumberDisplayMode.sanitize(mode)) {
        OrderNumberDisplayMode.LABELLED -> R.string.order_number_display_mode_labelled
        OrderNumberDisplayMode.HASH -> R.string.order_number_display_mode_hash
        else -> R.string.order_number_display_mode_number_only
    }
)
