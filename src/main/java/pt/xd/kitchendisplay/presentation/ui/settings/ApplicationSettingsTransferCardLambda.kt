/*
 * Draws the transfer part of a settings card as three rows split by dividers. First comes a
 * checkbox row bound to the also-remove-original flag. Then come two rows whose clicks open the
 * anulation and transfer action dialogs. The caller supplies current values and callbacks through
 * the constructor, and the composable invoke reads them each time it runs.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

/**
 * Every property is a read-only val, so the checked flag and both subtitles only change when the
 * caller builds a new instance with new values.
 */
internal class ApplicationSettingsTransferCardLambda(
    private val alsoRemoveOriginal: Boolean,
    private val onAlsoRemoveOriginalChange: (Boolean) -> Unit,
    private val anulationActionSubtitle: String,
    private val onOpenAnulationActionDialog: () -> Unit,
    private val transferActionSubtitle: String,
    private val onOpenTransferActionDialog: () -> Unit,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(settingsCard: ColumnScope) {
                // The checkbox shows alsoRemoveOriginal and reports toggles through
                // onAlsoRemoveOriginalChange; the caller must feed back the updated flag for the
                // tick to change.
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.alsoremoveoriginal),
                        subtitle = stringResource(R.string.alsoremoveoriginaldesc),
                        isChecked = alsoRemoveOriginal,
                        onCheckedChange = onAlsoRemoveOriginalChange,
                        trailingContent = { }
                    )
                )
                SettingsDivider()
                // With showCheckbox false, this row acts through onClick instead, and its subtitle
                // is used as given rather than read from string resources.
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.anulation_action_setting),
                        subtitle = anulationActionSubtitle,
                        showCheckbox = false,
                        onClick = onOpenAnulationActionDialog,
                        trailingContent = { }
                    )
                )
                SettingsDivider()
                // Follows the anulation row's pattern, but wired to the transfer dialog callback
                // and subtitle.
                SettingsItem(
                    SettingsItemConfig(
                        title = stringResource(R.string.transfer_action_setting),
                        subtitle = transferActionSubtitle,
                        showCheckbox = false,
                        onClick = onOpenTransferActionDialog,
                        trailingContent = { }
                    )
                )
    }
}
