/*
 * Groups the change handlers for display settings into one value that can be passed around whole;
 * Boolean handlers receive on/off values, and String handlers receive a mode or client identifier.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

/**
 * Because this is a data class, equality compares each lambda, usually by reference, so an
 * instance built with newly created lambdas does not equal the previous one.
 */
data class DisplaySettingsCallbacks(
    val onShowTimerChange: (Boolean) -> Unit,
    val onTimerDisplayModeChange: (String) -> Unit,
    val onIdentificationModeChange: (String) -> Unit,
    val onShowExtenderTypeChange: (Boolean) -> Unit,
    val onShowCustomerNameChange: (Boolean) -> Unit,
    val onShowExtraInfoChange: (Boolean) -> Unit,
    val onShowOrderNumberChange: (Boolean) -> Unit,
    val onOrderNumberDisplayModeChange: (String) -> Unit,
    val onShowEmployeeChange: (Boolean) -> Unit,
    val onShowArticlesChange: (Boolean) -> Unit,
    val onShowDeliveryTimeChange: (Boolean) -> Unit,
    val onShowDeliveryDateChange: (Boolean) -> Unit,
    val onOrderByDeliveryTimeChange: (Boolean) -> Unit,
    val onClientModeActivate: (String) -> Unit,
)
