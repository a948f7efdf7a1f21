package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.utils.AnulationActionMode
import pt.xd.kitchendisplay.utils.TransferActionMode

fun LazyListScope.applicationSettingsHeaderItem() {
    // Item keys in this file are all distinct string literals. LazyList requires keys to be unique
    // within one list, so a new section needs a key not used here.
    item(key = "app_header") {
        Text(
            text = stringResource(R.string.app_behavior_settings),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            color = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier.padding(bottom = 8.dp)
        )
    }
}

fun LazyListScope.applicationSettingsConnectionCard(
    onSmartConnectClick: (() -> Unit)?,
    onDisconnectClick: (() -> Unit)?,
    onManagePrintersClick: (() -> Unit)?,
    onLoadDataClick: (() -> Unit)?,
    isLoadingData: Boolean = false,
    visible: Boolean = true
) {
    // Every builder in this file returns before adding an item when not visible. The list just has
    // fewer entries, and no placeholder is left behind.
    if (!visible) return
    // The item is skipped when no callback is given, because an empty card with no rows would
    // otherwise be emitted. Hidden and empty both produce no list item, so the "app_connection"
    // key is then absent.
    if (onSmartConnectClick == null && onDisconnectClick == null && onManagePrintersClick == null && onLoadDataClick == null) return
    item(key = "app_connection") {
        ConnectionCardContent(
            onSmartConnectClick,
            onDisconnectClick,
            onManagePrintersClick,
            onLoadDataClick,
            isLoadingData
        )
    }
}

@Composable
private fun ConnectionCardContent(
    onSmartConnectClick: (() -> Unit)? = null,
    onDisconnectClick: (() -> Unit)? = null,
    onManagePrintersClick: (() -> Unit)? = null,
    onLoadDataClick: (() -> Unit)? = null,
    isLoadingData: Boolean = false
) {
    // This is read during composition because the builder calls stringResource. The list is
    // rebuilt on every recomposition, which is how label and enabled state follow isLoadingData.
    val items = buildConnectionSettingsItems(
        onSmartConnectClick,
        onDisconnectClick,
        onManagePrintersClick,
        onLoadDataClick,
        isLoadingData
    )
    SettingsCard {
        // Dividers go only between rows, so n rows give n - 1 dividers. A single row has none.
        items.forEachIndexed { index, config ->
            if (index > 0) SettingsDivider()
            SettingsItem(config)
        }
    }
}

// Only the actions whose callbacks are provided get an entry.
@Composable
private fun buildConnectionSettingsItems(
    onSmartConnectClick: (() -> Unit)?,
    onDisconnectClick: (() -> Unit)?,
    onManagePrintersClick: (() -> Unit)?,
    onLoadDataClick: (() -> Unit)?,
    isLoadingData: Boolean = false
): List<SettingsItemConfig> = buildList {
    // Rows always appear in this order: smart connect, disconnect, manage printers, load data. A
    // null callback just drops its row; the rest keep their order.
    onSmartConnectClick?.let {
        add(
            SettingsItemConfig(
                title = stringResource(R.string.smartconnect),
                checked = false,
                onClick = it,
                content = { }
            )
        )
    }
    onDisconnectClick?.let {
        add(
            SettingsItemConfig(
                title = stringResource(R.string.disconnect),
                checked = false,
                onClick = it,
                content = { }
            )
        )
    }
    onManagePrintersClick?.let {
        add(
            SettingsItemConfig(
                title = stringResource(R.string.manageprinters),
                checked = false,
                onClick = it,
                content = { }
            )
        )
    }
    onLoadDataClick?.let {
        // While a load is running the row shows the loading label, is disabled and shows a 24dp
        // spinner. Repeated taps therefore cannot start another load until isLoadingData turns
        // false again.
        val loadDataLabel = if (isLoadingData) {
            stringResource(R.string.load_data_loading)
        } else {
            stringResource(R.string.load_data)
        }
        add(
            SettingsItemConfig(
                title = loadDataLabel,
                checked = false,
                onClick = it,
                content = { },
                enabled = !isLoadingData,
                trailing = if (isLoadingData) {
                    { CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MaterialTheme.colorScheme.onSurface) }
                } else {
                    // With no load in progress there is no trailing slot, so the row looks like
                    // the other connection actions.
                    null
                }
            )
        )
    }
}

fun LazyListScope.applicationSettingsDataAdminCard(
    onClearAllDataClick: (() -> Unit)?,
    onRequestClearPassword: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    if (onClearAllDataClick == null) return
    // Visibility needs both visible = true and a non-null onClearAllDataClick; either one alone
    // hides the card.
    item(key = "app_data_admin") {
        SettingsCard {
            // The button only calls onRequestClearPassword. onClearAllDataClick is never invoked
            // here; it only decides whether this card appears at all.
            OutlinedButton(
                onClick = onRequestClearPassword,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) {
                Text(stringResource(R.string.clear_all_data), fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.error)
            }
            // The help text sits under the destructive button inside the same card. It has no
            // click handling of its own.
            Text(
                text = stringResource(R.string.clear_all_data_help),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

fun LazyListScope.applicationSettingsProductionAreaItem(
    selectedAreaName: String?,
    onOpenProductionAreaDialog: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_production_area") {
        SettingsCard {
            SettingsGroup {
                // A null selectedAreaName is passed straight through as the subtitle, so the row
                // then has no area text.
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.default_production_area),
                        subtitle = selectedAreaName,
                        checked = false,
                        onCheckedChange = null,
                        onClick = onOpenProductionAreaDialog,
                        content = { }
                    )
                )
            }
        }
    }
}

fun LazyListScope.applicationSettingsBeepItem(
    beep: Boolean,
    onBeepChange: (Boolean) -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_beep") {
        SettingsCard {
            SettingsGroup {
                // As with printing, only onCheckedChange is wired for the beep toggle.
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.newordersound),
                        checked = beep,
                        onCheckedChange = onBeepChange,
                        content = {
                            Text(stringResource(R.string.pref_desc_newordersound), fontFamily = FontFamily.Monospace)
                        }
                    )
                )
            }
        }
    }
}

fun LazyListScope.applicationSettingsSelectionComplementsCard(
    selectAutomatically: Boolean,
    complements: Boolean,
    onSelectAutomaticallyChange: (Boolean) -> Unit,
    onComplementsChange: (Boolean) -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_selection_complements") {
        SettingsCard {
            SettingsGroup {
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.selection_and_complements),
                        subtitle = stringResource(R.string.selectorder),
                        checked = selectAutomatically,
                        onCheckedChange = onSelectAutomaticallyChange,
                        onClick = { onSelectAutomaticallyChange(!selectAutomatically) },
                        content = { }
                    )
                )
                SettingsDivider()
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.prefcomplements),
                        checked = complements,
                        onCheckedChange = onComplementsChange,
                        onClick = { onComplementsChange(!complements) },
                        content = { }
                    )
                )
            }
        }
    }
}

fun LazyListScope.applicationSettingsTransferCard(
    alsoRemoveOriginal: Boolean,
    anulationActionSubtitle: String,
    transferActionSubtitle: String,
    onAlsoRemoveOriginalChange: (Boolean) -> Unit,
    onOpenAnulationActionDialog: () -> Unit,
    onOpenTransferActionDialog: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_transfer") {
        SettingsCard {
            SettingsGroup {
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.prefalsoremovetransferedorders),
                        checked = alsoRemoveOriginal,
                        onCheckedChange = onAlsoRemoveOriginalChange,
                        onClick = { onAlsoRemoveOriginalChange(!alsoRemoveOriginal) },
                        content = {
                            Text(stringResource(R.string.prefalsoremovetransferedorders_desc), fontFamily = FontFamily.Monospace)
                        }
                    )
                )
                SettingsDivider()
                // The two action-mode rows are dialog openers, with checked = false and no change
                // handler. Their subtitles come from the callers, for example via the subtitle
                // helpers at the end of this file.
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.action_mode_anulation),
                        subtitle = anulationActionSubtitle,
                        checked = false,
                        onCheckedChange = null,
                        onClick = onOpenAnulationActionDialog,
                        content = { }
                    )
                )
                SettingsDivider()
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.action_mode_transfer),
                        subtitle = transferActionSubtitle,
                        checked = false,
                        onCheckedChange = null,
                        onClick = onOpenTransferActionDialog,
                        content = { }
                    )
                )
            }
        }
    }
}

fun LazyListScope.applicationSettingsPrintingItem(
    printing: Boolean,
    onPrintingChange: (Boolean) -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_printing") {
        SettingsCard {
            SettingsGroup {
                // Unlike the selection and transfer rows, no onClick is passed here; only
                // onCheckedChange is wired to onPrintingChange.
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.prefprinting),
                        checked = printing,
                        onCheckedChange = onPrintingChange,
                        content = {
                            Text(stringResource(R.string.prefprinting_desc), fontFamily = FontFamily.Monospace)
                        }
                    )
                )
            }
        }
    }
}

/**
 * The refresh interval text comes in already formatted as refreshTimeSubtitle. This row does no
 * time conversion itself.
 */
fun LazyListScope.applicationSettingsRefreshTimeItem(
    refreshTimeSubtitle: String,
    onRefreshClick: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_refresh_time") {
        SettingsCard {
            SettingsGroup {
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.preftimetorefresh),
                        subtitle = refreshTimeSubtitle,
                        checked = false,
                        onCheckedChange = null,
                        onClick = onRefreshClick,
                        content = { }
                    )
                )
            }
        }
    }
}

fun LazyListScope.applicationSettingsColorArticlesItem(
    onColorArticlesClick: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_color_articles") {
        SettingsCard {
            SettingsGroup {
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.color_each_group),
                        subtitle = stringResource(R.string.color_each_group_desc),
                        checked = false,
                        onCheckedChange = null,
                        onClick = onColorArticlesClick,
                        content = { }
                    )
                )
            }
        }
    }
}

fun LazyListScope.applicationSettingsModifierStylesItem(
    onModifierStylesClick: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_modifier_styles") {
        SettingsCard {
            SettingsGroup {
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.modifier_styles),
                        subtitle = stringResource(R.string.modifier_styles_desc),
                        checked = false,
                        onCheckedChange = null,
                        onClick = onModifierStylesClick,
                        content = { }
                    )
                )
            }
        }
    }
}

fun LazyListScope.applicationSettingsCompleteOrderItem(
    completeOrderSubtitle: String,
    onOpenCompleteOrderDialog: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_complete_order") {
        SettingsCard {
            SettingsGroup {
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.complete_order_action_title),
                        subtitle = completeOrderSubtitle,
                        checked = false,
                        onCheckedChange = null,
                        onClick = onOpenCompleteOrderDialog,
                        content = { }
                    )
                )
            }
        }
    }
}

fun LazyListScope.applicationSettingsDemoModeItem(
    context: Context,
    demoMode: Boolean,
    coroutineScope: CoroutineScope,
    onDemoModeChange: (Boolean) -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_demo_mode") {
        SettingsCard {
            SettingsGroup {
                // Unlike the other toggles, switching demo mode also has side effects: it persists
                // the flag and may seed data. Those happen even if the caller's onDemoModeChange
                // ignores the value.
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.demo_mode),
                        checked = demoMode,
                        onCheckedChange = { enabled ->
                            onDemoModeChange(enabled)
                            DemoModeManager.setEnabled(context, enabled)
                            if (enabled) {
                                // Seeding runs in the passed coroutineScope, so it is tied to that
                                // scope's lifetime and does not block the toggle. Toggling on
                                // twice quickly launches two seeding jobs.
                                coroutineScope.launch {
                                    val seeded = DemoDataSeeder.seedDemoData(context)
                                    // Only a false result shows the toast; a true result is
                                    // silent.
                                    if (!seeded) {
                                        Toast.makeText(context, R.string.demo_mode_seed_failed, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        },
                        content = {
                            Text(stringResource(R.string.demo_mode_desc), fontFamily = FontFamily.Monospace)
                        }
                    )
                )
            }
        }
    }
}

fun LazyListScope.applicationSettingsKeyboardItem(
    onKeyboardClick: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_keyboard") {
        SettingsCard {
            SettingsGroup {
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.keyboard),
                        subtitle = stringResource(R.string.keyboard_shortcuts_desc),
                        checked = false,
                        onCheckedChange = null,
                        onClick = onKeyboardClick,
                        content = { }
                    )
                )
            }
        }
    }
}

fun LazyListScope.applicationSettingsSupportItem(
    onSupportClick: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_support") {
        SettingsCard {
            SettingsGroup {
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.support),
                        subtitle = stringResource(R.string.support_desc),
                        checked = false,
                        onCheckedChange = null,
                        onClick = onSupportClick,
                        content = { }
                    )
                )
            }
        }
    }
}

/**
 * defaultViewName is shown as given. Picking a view happens in the dialog opened by
 * onOpenDefaultViewDialog, not in this row.
 */
fun LazyListScope.applicationSettingsDefaultViewItem(
    defaultViewName: String,
    onOpenDefaultViewDialog: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_default_view") {
        SettingsCard {
            SettingsGroup {
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.pref_main_screen),
                        subtitle = defaultViewName,
                        checked = false,
                        onCheckedChange = null,
                        onClick = onOpenDefaultViewDialog,
                        content = { }
                    )
                )
            }
        }
    }
}

fun LazyListScope.applicationSettingsStandardViewStepBehaviorItem(
    standardViewStepBehavior: Boolean,
    onStandardViewStepBehaviorChange: (Boolean) -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_standard_view_step_behavior") {
        SettingsCard {
            SettingsGroup {
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.pref_standard_view_step_behavior),
                        checked = standardViewStepBehavior,
                        onCheckedChange = onStandardViewStepBehaviorChange,
                        content = {
                            Text(
                                stringResource(R.string.pref_standard_view_step_behavior_desc),
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    )
                )
            }
        }
    }
}

fun LazyListScope.applicationSettingsLanguageItem(
    languageDisplayName: String,
    onOpenLanguageDialog: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_language") {
        SettingsCard {
            SettingsGroup {
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.language_setting),
                        subtitle = languageDisplayName,
                        checked = false,
                        onCheckedChange = null,
                        onClick = onOpenLanguageDialog,
                        content = { }
                    )
                )
            }
        }
    }
}

/**
 * Only the exact string "double_click" maps to the double-click label. Any other value, including
 * empty or unknown, shows the long-press label.
 */
@Composable
fun getCompleteOrderActionSubtitleForList(action: String): String = when (action) {
    "double_click" ->
        stringResource(R.string.complete_order_action_double_click)
    else ->
        stringResource(R.string.complete_order_action_long_press)
}

/**
 * The mode goes through TransferActionMode.sanitize before matching. Only
 * "show_notification_with_label" and "hide_transfers" get their own labels; every other result
 * shows the require-reading label.
 */
@Composable
fun getTransferActionModeSubtitleForList(mode: String): String = when (TransferActionMode.sanitize(mode)) {
    "show_notification_with_label" -> stringResource(R.string.action_mode_transfer_notification)
    "hide_transfers" -> stringResource(R.string.action_mode_hide_transfers)
    else -> stringResource(R.string.action_mode_require_reading)
}

/**
 * Annulation has only two labels. Anything sanitize returns other than
 * "show_notification_with_label", including "hide_transfers", shows the require-reading label.
 */
@Composable
fun getAnulationActionModeSubtitleForList(mode: String): String = when (AnulationActionMode.sanitize(mode)) {
    "show_notification_with_label" -> stringResource(R.string.action_mode_anulation_notification)
    else -> stringResource(R.string.action_mode_require_reading)
}
