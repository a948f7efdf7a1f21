/*
 * Holds the settings a dialog is built from: layout, mode, view type and grouping and checking
 * flags, with step controls off and no table-addition item keys by default.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

internal data class DialogConfiguration(
    val layout: Int,
    val showTableInfoInGrouped: Boolean,
    val shouldGroupItems: Boolean,
    val checkAllChildren: Boolean,
    val handleComplementsIndependently: Boolean,
    val dialogMode: Int,
    val currentViewType: Int,
    val allowStepControls: Boolean = false,
    val tableAdditionItemKeys: Set<String> = emptySet(),
)
