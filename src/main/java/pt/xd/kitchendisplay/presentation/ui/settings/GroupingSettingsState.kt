/*
 * Holds the current values of the five grouping toggles, paired by name with the handlers in
 * GroupingSettingsCallbacks.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

data class GroupingSettingsState(
    val simplifyGrouped: Boolean,
    val showShortDescription: Boolean,
    val shouldGroup: Boolean,
    val showTableInGrouped: Boolean,
    val groupOrdersByTable: Boolean
)
