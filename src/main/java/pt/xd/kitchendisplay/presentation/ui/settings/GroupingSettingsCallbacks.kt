/*
 * Bundles one handler per grouping setting, each taking the new Boolean value, so callers can pass
 * all five handlers together.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

data class GroupingSettingsCallbacks(
    val onSimplifyGroupedChange: (Boolean) -> Unit,
    val onShowShortDescriptionChange: (Boolean) -> Unit,
    val onShouldGroupChange: (Boolean) -> Unit,
    val onShowTableInGroupedChange: (Boolean) -> Unit,
    val onGroupOrdersByTableChange: (Boolean) -> Unit
)
