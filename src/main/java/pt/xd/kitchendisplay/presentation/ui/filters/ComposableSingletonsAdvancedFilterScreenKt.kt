/*
 * Defines preview content for parts of the filter screen, with fixed sample data and callbacks
 * that do nothing. Each property holds a composable lambda that the Compose runtime runs when it
 * renders that preview. The lambdas share no state, and only the last one builds on another: it
 * places the action buttons inside a Surface.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

internal object ComposableSingletonsAdvancedFilterScreenKt {

    /**
     * The callback ignores toggles, so the box always shows as checked, with a localized zone
     * label.
     */
    val checkedZoneCheckboxPreview: @Composable () -> Unit = {
        FilterCheckboxItem(
            text = stringResource(id = R.string.zone_main_room),
            isChecked = true,
            onCheckedChange = { }
        )
    }

    /**
     * The label is a literal rather than a string resource, so it reads the same in every locale.
     */
    val uncheckedTableCheckboxPreview: @Composable () -> Unit = {
        FilterCheckboxItem(text = "Mesa 4", isChecked = false, onCheckedChange = { })
    }

    /**
     * Two of the four zones are selected, so the grid shows both states. The set is built from the
     * same resolved strings as the list.
     */
    val zoneGridPreview: @Composable () -> Unit = {
        val zoneMain = stringResource(id = R.string.zone_main_room)
        val zoneTerrace = stringResource(id = R.string.zone_terrace)
        val zoneBar = stringResource(id = R.string.zone_private_room)
        val zoneVip = stringResource(id = R.string.zone_vip)
        val allZones = listOf(zoneMain, zoneTerrace, zoneBar, zoneVip)
        val selectedZones = setOf(zoneMain, zoneBar)
        Surface {
            // The Surface supplies a container colour and a matching content colour behind the
            // grid.
            FilterSectionGrid(
                title = stringResource(id = R.string.zones),
                options = allZones,
                selectedOptions = selectedZones,
                onOptionToggled = { }
            )
        }
    }

    val actionButtonsPreview: @Composable () -> Unit = {
        FilterActionButtons(onClearAll = { }, onCancel = { }, onApply = { }, hasActiveFilters = true)
    }

    /**
     * Properties initialise in declaration order, so actionButtonsPreview must stay declared above
     * this line or it is still null when this line runs.
     */
    val actionButtonsOnSurfacePreview: @Composable () -> Unit = { Surface(content = actionButtonsPreview) }
}
