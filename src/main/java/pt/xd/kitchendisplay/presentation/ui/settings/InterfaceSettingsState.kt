/*
 * Holds the interface display settings as one immutable value made of twenty-three Boolean
 * switches and three String modes, with no defaults or validation.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

/**
 * Every property is a required constructor val, so callers must supply all twenty-six values. To
 * change one setting, use copy(name = value); equality compares every field. The three mode
 * Strings accept any text.
 */
data class InterfaceSettingsState(
    val organizeByTime: Boolean,
    val suggestTime: Boolean,
    val forceChronological: Boolean,
    val orderSortAscending: Boolean,
    val showTimer: Boolean,
    val timerDisplayMode: String,
    val identificationMode: String,
    val showExtenderType: Boolean,
    val showCustomerName: Boolean,
    val showExtraInfo: Boolean,
    val showOrderNumber: Boolean,
    val orderNumberDisplayMode: String,
    val showEmployee: Boolean,
    val voidPriority: Boolean,
    val simplifyGrouped: Boolean,
    val showShortDescription: Boolean,
    val shouldGroup: Boolean,
    val showTableInGrouped: Boolean,
    val groupOrdersByTable: Boolean,
    val swapTimeTable: Boolean,
    val showArticles: Boolean,
    val showDeliveryTime: Boolean,
    val showDeliveryDate: Boolean,
    val orderByDeliveryTime: Boolean,
    val strikethroughOnComplete: Boolean,
    val showTopBarClock: Boolean
)
