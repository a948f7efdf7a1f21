package pt.xd.kitchendisplay.presentation.ui.filters

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

internal val `lambda-1`: @Composable () -> Unit = { FilterCheckboxItem(label = stringResource(id = R.string.zone_main_room), isChecked = true, onCheckedChange = {  }) }

internal val `lambda-2`: @Composable () -> Unit = { FilterCheckboxItem(label = "Mesa 4", isChecked = false, onCheckedChange = {  }) }

/**
 * Two of the four zones are selected (main room and private room), so the grid shows both checked
 * and unchecked states.
 */
internal val `lambda-3`: @Composable () -> Unit = { val zoneMain = stringResource(id = R.string.zone_main_room)
        val zoneTerrace = stringResource(id = R.string.zone_terrace)
        val zoneBar = stringResource(id = R.string.zone_private_room)
        val zoneVip = stringResource(id = R.string.zone_vip)
    val allZones = listOf(zoneMain, zoneTerrace, zoneBar, zoneVip)
    val selectedZones = setOf(zoneMain, zoneBar)
    Surface {
        FilterSectionGrid(title = stringResource(id = R.string.zones), allItems = allZones, selectedItems = selectedZones, onSelectionChanged = {  }) } }

internal val `lambda-4`: @Composable () -> Unit = { FilterActionButtons(onClearFilters = {  }, onCancel = {  }, onApply = {  }, hasActiveFilters = true) }

/**
 * Top-level vals initialise in file order, so `lambda-4` must stay declared above this line or it
 * is still null when this line runs.
 */
internal val `lambda-5`: @Composable () -> Unit = { Surface(content = `lambda-4`) }
