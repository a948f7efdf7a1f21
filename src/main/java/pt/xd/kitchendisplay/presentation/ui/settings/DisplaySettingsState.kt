/*
 * Holds one immutable snapshot of the display settings: a Boolean for each order detail that can
 * be shown, string modes for the timer, identification and order number, and a flag for ordering
 * by delivery time.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

data class DisplaySettingsState(
    val showTimer: Boolean,
    val timerDisplayMode: String,
    val identificationMode: String,
    val showExtenderType: Boolean,
    val showCustomerName: Boolean,
    val showExtraInfo: Boolean,
    val showOrderNumber: Boolean,
    val orderNumberDisplayMode: String,
    val showEmployee: Boolean,
    val showArticles: Boolean,
    val showDeliveryTime: Boolean,
    val showDeliveryDate: Boolean,
    val orderByDeliveryTime: Boolean
)
