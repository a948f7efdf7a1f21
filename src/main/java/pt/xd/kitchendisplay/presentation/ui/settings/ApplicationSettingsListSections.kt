/*
 * Adds the application settings screen's rows to a lazy list through LazyListScope extensions.
 * Each extension emits at most one keyed item, and none when visible is false. Most sections wrap
 * a content composable in SettingsCard and SettingsGroup. The connection card differs: it first
 * builds a list of SettingsItemConfig entries and draws them with dividers between them. The three
 * composable helpers at the end turn stored setting strings into localized subtitles that callers
 * can pass into the subtitle parameters here. Rows appear on screen in the order the caller
 * invokes these extensions.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Context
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
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.utils.AnulationActionMode
import pt.xd.kitchendisplay.utils.TransferActionMode

/**
 * Every item key in this file is a distinct literal. A lazy list requires unique keys, so each
 * extension should be called at most once per list.
 */
fun LazyListScope.applicationSettingsHeaderItem() {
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

/**
 * A null callback means that action has no row. The card as a whole needs at least one non-null
 * callback and visible set to true.
 */
fun LazyListScope.applicationSettingsConnectionCard(
    onSmartConnectClick: (() -> Unit)?,
    onDisconnectClick: (() -> Unit)?,
    onManagePrintersClick: (() -> Unit)?,
    onLoadDataClick: (() -> Unit)?,
    isLoadingData: Boolean = false,
    visible: Boolean = true
) {
    // The visibility check runs before item() is called, so a hidden section leaves no empty slot
    // or key in the list.
    if (!visible) return
    // With all four callbacks null the card would have no rows, so no item is added. For example,
    // if only onDisconnectClick is non-null, the card holds one row and no divider.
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
    // The configs are built inside the item's composable because stringResource only works during
    // composition. They are rebuilt whenever the item recomposes, for example when isLoadingData
    // flips.
    val items = buildConnectionSettingsItems(
        onSmartConnectClick,
        onDisconnectClick,
        onManagePrintersClick,
        onLoadDataClick,
        isLoadingData
    )
    SettingsCard {
        // A divider is drawn before every row except the first, so three rows get two dividers.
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
    // The rows always appear in this fixed order: smart connect, disconnect, manage printers, load
    // data. Any of them can be missing.
    onSmartConnectClick?.let {
        add(
            SettingsItemConfig(
                title = stringResource(R.string.smartconnect),
                onClick = it,
                icon = ApplicationSettingsListSectionsSingletons.smartConnectIcon
            )
        )
    }
    onDisconnectClick?.let {
        add(
            SettingsItemConfig(
                title = stringResource(R.string.disconnect),
                onClick = it,
                icon = ApplicationSettingsListSectionsSingletons.disconnectIcon
            )
        )
    }
    onManagePrintersClick?.let {
        add(
            SettingsItemConfig(
                title = stringResource(R.string.manageprinters),
                onClick = it,
                icon = ApplicationSettingsListSectionsSingletons.managePrintersIcon
            )
        )
    }
    // The load-data row is the only one that depends on isLoadingData. While loading, it gets a
    // different label, enabled = false and a 24 dp progress spinner as trailing content. Otherwise
    // it gets the normal label, is enabled and has no trailing content.
    onLoadDataClick?.let {
        val loadDataLabel = if (isLoadingData) {
            stringResource(R.string.load_data_loading)
        } else {
            stringResource(R.string.load_data)
        }
        add(
            SettingsItemConfig(
                title = loadDataLabel,
                onClick = it,
                icon = ApplicationSettingsListSectionsSingletons.loadDataIcon,
                enabled = !isLoadingData,
                trailingContent = if (isLoadingData) {
                    { CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MaterialTheme.colorScheme.onSurface) }
                } else {
                    null
                }
            )
        )
    }
}

/**
 * onClearAllDataClick only decides whether the card appears. It is never invoked here: the button
 * calls onRequestClearPassword.
 */
fun LazyListScope.applicationSettingsDataAdminCard(
    onClearAllDataClick: (() -> Unit)?,
    onRequestClearPassword: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    if (onClearAllDataClick == null) return
    item(key = "app_data_admin") {
        SettingsCard {
            // Both the button's content color and its text use the theme's error color, which sets
            // this destructive action apart from the other rows.
            OutlinedButton(
                onClick = onRequestClearPassword,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) {
                Text(stringResource(R.string.clear_all_data), fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.error)
            }
            // The help text is placed under the button in the same card.
            Text(
                text = stringResource(R.string.clear_all_data_help),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Unlike the connection and data admin cards, this one is shown whenever visible is true. It has
 * no callback nullability check.
 */
fun LazyListScope.applicationSettingsProductionAreaItem(
    selectedAreaName: String?,
    onOpenProductionAreaDialog: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_production_area") {
        SettingsCard {
            SettingsGroup {
                // A null selectedAreaName shows the production_area_desc text as the subtitle.
                ProductionAreaItemContent(selectedAreaName, onOpenProductionAreaDialog)
            }
        }
    }
}

/**
 * The beep switch state is owned by the caller. This section only passes beep down and reports
 * changes through onBeepChange.
 */
fun LazyListScope.applicationSettingsBeepItem(
    beep: Boolean,
    onBeepChange: (Boolean) -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_beep") {
        SettingsCard {
            SettingsGroup {
                ApplicationSettingsBeepItemContent(beep, onBeepChange)
            }
        }
    }
}

/**
 * Two independent toggles share one card and group, each with its own value and change callback.
 */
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
                SelectionComplementsCardContent(
                    selectAutomatically = selectAutomatically,
                    onSelectAutomaticallyChange = onSelectAutomaticallyChange,
                    complements = complements,
                    onComplementsChange = onComplementsChange
                )
            }
        }
    }
}

/**
 * The content here is obtained as a function value from ApplicationSettingsTransferCardLambda. It
 * is then invoked with this, the receiver in scope inside SettingsGroup, rather than being called
 * directly like the other contents.
 */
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
                // The two action-mode rows are dialog openers. Their subtitles come from the
                // callers, for example via the subtitle helpers at the end of this file.
                ApplicationSettingsTransferCardLambda(
                    alsoRemoveOriginal = alsoRemoveOriginal,
                    onAlsoRemoveOriginalChange = onAlsoRemoveOriginalChange,
                    anulationActionSubtitle = anulationActionSubtitle,
                    onOpenAnulationActionDialog = onOpenAnulationActionDialog,
                    transferActionSubtitle = transferActionSubtitle,
                    onOpenTransferActionDialog = onOpenTransferActionDialog
                )(this)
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
                PrintingItemContent(printing, onPrintingChange)
            }
        }
    }
}

/**
 * The refresh interval arrives as an already formatted subtitle string, so this file applies no
 * formatting or units.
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
                RefreshTimeItemContent(refreshTimeSubtitle, onRefreshClick)
            }
        }
    }
}

/**
 * This is a navigation-style row. It only forwards the click and carries no value of its own.
 */
fun LazyListScope.applicationSettingsColorArticlesItem(
    onColorArticlesClick: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_color_articles") {
        SettingsCard {
            SettingsGroup {
                ApplicationSettingsColorArticlesItemContent(onColorArticlesClick)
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
                ModifierStylesItemContent(onModifierStylesClick)
            }
        }
    }
}

/**
 * completeOrderSubtitle can be produced by getCompleteOrderActionSubtitleForList from the stored
 * action string.
 */
fun LazyListScope.applicationSettingsCompleteOrderItem(
    completeOrderSubtitle: String,
    onOpenCompleteOrderDialog: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_complete_order") {
        SettingsCard {
            SettingsGroup {
                ApplicationSettingsCompleteOrderItemContent(completeOrderSubtitle, onOpenCompleteOrderDialog)
            }
        }
    }
}

/**
 * This is the only section that takes a Context and a CoroutineScope. Both are forwarded unchanged
 * to the content composable, in a different parameter order.
 */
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
                // the flag and starts or stops the demo server. Those happen even if the caller's
                // onDemoModeChange ignores the value.
                ApplicationSettingsDemoModeItemContent(demoMode, onDemoModeChange, context, coroutineScope)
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
                ApplicationSettingsKeyboardItemContent(onKeyboardClick)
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
                SupportItemContent(onSupportClick)
            }
        }
    }
}

/**
 * defaultViewName is shown as given; any mapping from a stored value to a display name happens in
 * the caller.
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
                ApplicationSettingsDefaultViewItemContent(defaultViewName, onOpenDefaultViewDialog)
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
                StandardViewStepBehaviorItemContent(standardViewStepBehavior, onStandardViewStepBehaviorChange)
            }
        }
    }
}

/**
 * This is the only section that builds its SettingsItemConfig inline instead of delegating to a
 * content composable. It sets no icon and passes showCheckbox = false.
 */
fun LazyListScope.applicationSettingsStepOrderItem(
    onStepOrderClick: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_step_order") {
        SettingsCard {
            SettingsGroup {
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.configure_step_order),
                        showCheckbox = false,
                        onClick = onStepOrderClick
                    )
                )
            }
        }
    }
}

/**
 * languageDisplayName is shown as supplied; choosing a language happens in the dialog that the
 * caller opens.
 */
fun LazyListScope.applicationSettingsLanguageItem(
    languageDisplayName: String,
    onOpenLanguageDialog: () -> Unit,
    visible: Boolean = true
) {
    if (!visible) return
    item(key = "app_language") {
        SettingsCard {
            SettingsGroup {
                LanguageItemContent(languageDisplayName, onOpenLanguageDialog)
            }
        }
    }
}

/**
 * Only the exact string "double_click" selects the double-click label. Any other value, including
 * an empty or unknown one, falls to the long-press label. For example, "long_press" and "tap" both
 * give complete_order_action_long_press.
 */
@Composable
fun getCompleteOrderActionSubtitleForList(action: String): String = when (action) {
    "double_click" ->
        stringResource(R.string.complete_order_action_double_click)
    else ->
        stringResource(R.string.complete_order_action_long_press)
}

/**
 * The mode passes through TransferActionMode.sanitize before matching, and the result is compared
 * against two literal values. Any other result is shown as the require-reading label.
 */
@Composable
fun getTransferActionModeSubtitleForList(mode: String): String = when (TransferActionMode.sanitize(mode)) {
    "show_notification_with_label" -> stringResource(R.string.action_mode_transfer_notification)
    "hide_transfers" -> stringResource(R.string.action_mode_hide_transfers)
    else -> stringResource(R.string.action_mode_require_reading)
}

/**
 * Anulation has only one named case. Every other sanitized value shares the same
 * action_mode_require_reading string used by the transfer helper.
 */
@Composable
fun getAnulationActionModeSubtitleForList(mode: String): String = when (AnulationActionMode.sanitize(mode)) {
    "show_notification_with_label" -> stringResource(R.string.action_mode_anulation_notification)
    else -> stringResource(R.string.action_mode_require_reading)
}
