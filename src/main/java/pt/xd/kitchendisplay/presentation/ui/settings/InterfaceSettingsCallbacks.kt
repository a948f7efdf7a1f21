/*
 * Groups the handlers that a settings screen calls when the user changes an interface option, so a
 * single object can be passed instead of many separate function parameters.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

/**
 * Most handlers take the new Boolean value of an on/off option; the mode handlers,
 * onClientModeActivate and onTimerDisplayModeChange among them, take a String, and the two dialog
 * handlers take whether their dialog is shown. Because this is a data class, equals and hashCode
 * compare each function value by that function's own equality.
 */
data class InterfaceSettingsCallbacks(
    val onOrganizeByTimeChange: (Boolean) -> Unit,
    val onSuggestTimeChange: (Boolean) -> Unit,
    val onForceChronologicalChange: (Boolean) -> Unit,
    val onOrderSortAscendingChange: (Boolean) -> Unit,
    val onShowTimerChange: (Boolean) -> Unit,
    val onTimerDisplayModeChange: (String) -> Unit,
    val onIdentificationModeChange: (String) -> Unit,
    val onShowExtenderTypeChange: (Boolean) -> Unit,
    val onShowCustomerNameChange: (Boolean) -> Unit,
    val onShowExtraInfoChange: (Boolean) -> Unit,
    val onShowOrderNumberChange: (Boolean) -> Unit,
    val onOrderNumberDisplayModeChange: (String) -> Unit,
    val onShowEmployeeChange: (Boolean) -> Unit,
    val onVoidPriorityChange: (Boolean) -> Unit,
    val onSimplifyGroupedChange: (Boolean) -> Unit,
    val onShowShortDescriptionChange: (Boolean) -> Unit,
    val onShouldGroupChange: (Boolean) -> Unit,
    val onShowTableInGroupedChange: (Boolean) -> Unit,
    val onGroupOrdersByTableChange: (Boolean) -> Unit,
    val onSwapTimeTableChange: (Boolean) -> Unit,
    val onShowThemeDialogChange: (Boolean) -> Unit,
    val onShowArticlesChange: (Boolean) -> Unit,
    val onShowDeliveryTimeChange: (Boolean) -> Unit,
    val onShowDeliveryDateChange: (Boolean) -> Unit,
    val onOrderByDeliveryTimeChange: (Boolean) -> Unit,
    val onClientModeActivate: (String) -> Unit,
    val onShowFontSizeDialogChange: (Boolean) -> Unit,
    val onStrikethroughOnCompleteChange: (Boolean) -> Unit,
    val onShowTopBarClockChange: (Boolean) -> Unit
)
