/*
 * Shows a dialog where the user ticks which kitchen zones to keep, and saves that choice through
 * the UI preferences data source. newInstance stores the zones and two callbacks in plain fields.
 * onCreateDialog hosts the Compose content in a platform dialog and routes its save and cancel
 * actions back to those callbacks, with any callback exception swallowed. The composable loads the
 * saved selection once and turns it into a checkbox state map keyed by zone. On Save, it writes
 * the ticked zone ids on a background dispatcher, then calls onSave on the main thread. A fragment
 * built without newInstance has no zones and no callbacks, so it shows the empty-state card and
 * reports nothing.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import pt.xd.kitchendisplay.data.local.UIPreferencesDataSource
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.xdmapi.entities.MobileBoardZone
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.PaddingValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens

/**
 * DialogFragment that hosts [FilterZonesDialogContent].
 */
@AndroidEntryPoint(DialogFragment::class)
class FilterZonesDialogFragment : Hilt_FilterZonesDialogFragment() {

    /**
     * Hilt injects this before onCreateDialog runs, and the Compose content then receives it for
     * loading and saving zone selections.
     */
    @Inject
    lateinit var uiPrefsDataSource: UIPreferencesDataSource

    /**
     * This stays empty unless newInstance sets it. An empty list makes the content show the error
     * card and disables Save.
     */
    private var zones: List<MobileBoardZone> = emptyList()
    /**
     * This is null when the fragment is not built through newInstance. The ?.invoke calls then do
     * nothing.
     */
    private var onSaveCallback: ((List<MobileBoardZone>) -> Unit)? = null
    /**
     * This is invoked from onDismiss, so it runs on every way the dialog closes, including after a
     * save.
     */
    private var onDismissCallback: (() -> Unit)? = null

    // Runs a callback, swallowing any exception it throws
    private fun safe(block: () -> Unit) {
        // The Result from runCatching is discarded, so a throwing callback cannot stop the
        // dialog.dismiss() that follows it in the save path.
        runCatching { block() }
    }

    /**
     * The dialog is built by hand with the platform Material dialog theme, and its only content is
     * a ComposeView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), android.R.style.Theme_Material_Dialog)
        val composeView = ComposeView(requireContext())
        // The view is attached before content and window size are set. The window layout call
        // below then applies to the dialog that already holds this view.
        dialog.setContentView(composeView)

        // The lambda reads the zones and uiPrefsDataSource fields when it composes, so values set
        // by newInstance before the dialog is shown are the ones displayed.
        composeView.setContent {
            AppTheme {
                // Cancel only dismisses the dialog. Save first calls onSaveCallback and then
                // dismisses. Both paths end in onDismiss, so a save always fires onSave before
                // onDismiss.
                FilterZonesDialogContent(
                    zones = zones,
                    uiPrefsDataSource = uiPrefsDataSource,
                    onDismiss = {
                        dialog.dismiss()
                    },
                    onSave = { selected ->
                        safe { onSaveCallback?.invoke(selected) }
                        dialog.dismiss()
                    }
                )
            }
        }

        // The window is sized from the current display rather than from its content: 90% of the
        // width and 70% of the height. For a 1920x1080 screen that gives 1728x756 pixels,
        // truncated by toInt.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            (resources.displayMetrics.heightPixels * 0.7).toInt()
        )
        return dialog
    }

    /**
     * Every dismissal passes through here, whether by Cancel, by Save or by the platform's back or
     * outside-touch cancel. The dismiss callback is therefore the single place to react to the
     * dialog closing.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        safe { onDismissCallback?.invoke() }
    }

    companion object {
        /**
         * Creates a new [FilterZonesDialogFragment] with the given zones and
         * callbacks.
         *
         * @param zones      List of zones to show.
         * @param onSave     Called with the selected zone list when saving.
         * @param onDismiss  Called when the dialog is dismissed.
         */
        fun newInstance(
            zones: List<MobileBoardZone>,
            onSave: (List<MobileBoardZone>) -> Unit,
            onDismiss: () -> Unit
        ): FilterZonesDialogFragment {
            // The callbacks are held only as fields, not in the fragment's arguments, so they
            // exist just on this instance.
            return FilterZonesDialogFragment().also { fragment ->
                fragment.zones = zones
                fragment.onSaveCallback = onSave
                fragment.onDismissCallback = onDismiss
            }
        }
    }
}

/**
 * Shows a zone-filter dialog allowing the user to toggle individual kitchen zones.
 *
 * @param zones List of all available zones from the server
 * @param uiPrefsDataSource Local data source for persisting zone selections
 * @param onDismiss Callback when dialog is dismissed
 * @param onSave Callback with the list of selected zones when Save is tapped
 * @param dispatcher The [CoroutineDispatcher] to use for background work (default [Dispatchers.IO])
 */
@Composable
fun FilterZonesDialogContent(
    zones: List<MobileBoardZone>,
    uiPrefsDataSource: UIPreferencesDataSource,
    onDismiss: () -> Unit,
    onSave: (List<MobileBoardZone>) -> Unit,
    modifier: Modifier = Modifier,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Load saved zone selections
    val savedSelections = remember { mutableStateOf<Set<Int>?>(null) }
    // This scope belongs to the composition. If the dialog leaves composition while a save is
    // running, the coroutine is cancelled and onSave may never be called.
    val scope = rememberCoroutineScope()

    // The Unit key makes the load run once per entry into composition. A later change to zones
    // does not reload the saved selection, though the map below is rebuilt for the new list.
    // savedSelections stays null until this finishes.
    LaunchedEffect(Unit) {
        // A thrown exception is turned into the onFailure branch, so a broken preference store
        // still leaves every zone ticked.
        runCatching { uiPrefsDataSource.getZoneSelections() }
            .onSuccess { zoneSelections ->
                // Empty selections means all zones selected by default
                savedSelections.value = if (zoneSelections.isEmpty()) {
                    // For example, zones with ids 1, 2 and 3 and nothing stored give {1, 2, 3}.
                    // Saving with no box ticked stores an empty list, so the next open again shows
                    // every zone ticked.
                    zones.map { it.id }.toSet()
                } else {
                    // Only pairs whose flag is true count. For example, [(1, true), (2, false)]
                    // gives {1}, so zones 2 and 3 start unchecked.
                    zoneSelections.filter { it.second }.map { it.first }.toSet()
                }
            }
            .onFailure {
                // Any failure falls back to all zone ids, the same as having nothing stored.
                savedSelections.value = zones.map { it.id }.toSet()
            }
    }

    // Initialize selections from saved data or all-selected as default
    val zoneSelections = remember(zones, savedSelections.value) {
        // The map is rebuilt whenever zones or the loaded set changes. Toggles made before the
        // load finishes are replaced by the loaded values. While the set is still null, every zone
        // defaults to true.
        mutableStateMapOf<MobileBoardZone, Boolean>().apply {
            zones.forEach { zone ->
                this[zone] = savedSelections.value?.contains(zone.id) ?: true
            }
        }
    }

    // Stable lambda reference to minimize ZoneRow recompositions
    // Defined before Column to avoid recreation
    val onZoneToggle = remember(zoneSelections) {
        { zone: MobileBoardZone, checked: Boolean ->
            zoneSelections[zone] = checked
        }
    }
    // This is not remembered, so each recomposition creates a new lambda. It reads zoneSelections
    // at click time, so the saved list reflects the latest toggles.
    val onSaveClick: () -> Unit = {
        val selectedZones = zoneSelections.filter { it.value }.keys.toList()
        // Persist selection to UIPreferencesDataSource, then call onSave on the main thread, so
        // the caller reads the new selection back.
        scope.launch(dispatcher) {
            // Only the ticked zones are written, each as id to true. A failed write is ignored and
            // onSave is still called with the selection.
            runCatching {
                uiPrefsDataSource.saveZoneSelections(
                    selectedZones.map { it.id to true }
                )
            }
            // onSave leads to the fragment callback and to dialog.dismiss(), so it is moved back
            // to the main thread after the write on the background dispatcher.
            withContext(Dispatchers.Main) { onSave(selectedZones) }
        }
    }

    val dimens = responsiveDimens()
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                color = MaterialTheme.colorScheme.surface,
                shape = RoundedCornerShape(dimens.cornerXLarge),
            )
            .padding(dimens.paddingXXXLarge),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title (Material headline, centered, Bold)
        Text(
            text = stringResource(R.string.filter_zones_title),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = dimens.paddingXXXLarge),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = dimens.textXXXLarge,
            fontWeight = FontWeight.Bold,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
        )

        // An empty zone list replaces the list with the error card. The Save button below is
        // disabled under the same condition, so nothing can be saved.
        if (zones.isEmpty()) {
            // Empty state: no POS connection or failed zone fetch
            EmptyStateCard(
                title = stringResource(R.string.no_connection_to_pos),
                subtitle = stringResource(R.string.unable_to_load_zones),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        } else {
            // Zones list (LazyColumn, weight 1f)
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(dimens.paddingMedium),
                contentPadding = PaddingValues(bottom = dimens.paddingXLarge),
            ) {
                // Rows are keyed by zone id, so LazyColumn requires the ids in zones to be unique.
                // A zone missing from the map reads as unchecked, because the check compares with
                // true.
                items(
                    items = zones,
                    key = { zone -> zone.id },
                ) { zone ->
                    ZoneRow(
                        zone = zone,
                        checked = zoneSelections[zone] == true,
                        onCheckedChange = { isChecked ->
                            onZoneToggle(zone, isChecked)
                        },
                    )
                }
            }
        }

        // Buttons row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel button
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.padding(end = dimens.paddingMedium),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            ) {
                Text(
                    text = stringResource(R.string.filter_zones_cancel),
                    fontSize = dimens.textLarge,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Save button
            Button(
                onClick = onSaveClick,
                modifier = Modifier.padding(start = dimens.paddingMedium),
                enabled = zones.isNotEmpty(),
                shape = RoundedCornerShape(dimens.cornerLarge),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (zones.isNotEmpty()) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    contentColor = Palette.white500,
                ),
            ) {
                Text(
                    text = stringResource(R.string.filter_zones_save),
                    modifier = Modifier.padding(
                        horizontal = dimens.paddingMedium,
                        vertical = dimens.paddingSmall,
                    ),
                    color = Palette.white500,
                    fontSize = dimens.textLarge,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * ZoneRow - Individual zone row with a checkbox.
 */
@Composable
internal fun ZoneRow(
    zone: MobileBoardZone,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The Row's weight modifier gives the name all space left after the checkbox and spacer, so
    // long names wrap instead of pushing the checkbox.
    val dimens = responsiveDimens()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = dimens.paddingMedium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the checkbox toggles the zone. Tapping the name text does nothing.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = MaterialTheme.colorScheme.primary,
                uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                checkmarkColor = MaterialTheme.colorScheme.onPrimary,
            ),
        )
        Spacer(Modifier.width(dimens.paddingXLarge))
        // A null or blank name falls back to the format string filled with the id. For example,
        // zone 7 with name "  " shows the resource text formatted with 7.
        Text(
            text = zone.name?.takeIf { it.isNotBlank() }
                ?: stringResource(R.string.zone_default_name_format, zone.id),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = dimens.textLarge,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * EmptyStateCard - Displays an error state with a connection-related message.
 */
@Composable
private fun EmptyStateCard(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    val dimens = responsiveDimens()
    // The caller's modifier, which carries the weight from the parent Column, comes first. The
    // padding is then applied outside the card, insetting the whole card within its share of
    // space.
    Card(
        modifier = modifier
            .padding(dimens.paddingXLarge),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(dimens.paddingXLarge),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontSize = dimens.textLarge,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The spacer separates the bold title from the centered explanatory subtitle, and both
            // use the error-container text color.
            Spacer(Modifier.height(dimens.paddingMedium))
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontSize = dimens.textMedium,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
