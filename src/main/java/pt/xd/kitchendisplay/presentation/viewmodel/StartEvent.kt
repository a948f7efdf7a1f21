/*
 * Defines a closed set of input events. Because StartEvent is sealed, a when over it can cover
 * every subtype without an else branch. Data classes carry payloads, and objects stand for signals
 * that carry no data.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.networkmessages.INetworkMessage

sealed class StartEvent {
    /**
     * Only the message is required. A sender that passes just the message gets a null order, a
     * null identity and sync generation 0L.
     */
    data class MessageReceived(
        val message: INetworkMessage,
        val kitchenOrder: MobileKitchenOrder? = null,
        val completionIdentity: CompletionEventIdentity? = null,
        val syncGeneration: Long = 0L
    ) : StartEvent()
    data class SyncContextChanged(val syncGeneration: Long) : StartEvent()
    /**
     * Objects are singletons, so when branches match them by identity rather than by fields.
     */
    object ClearOrders : StartEvent()
    data class ViewSelected(val viewType: Int) : StartEvent()
    object ShowViewSelectionDialog : StartEvent()
    object DismissViewSelectionDialog : StartEvent()
    object ShowSoldOutArticlesDialog : StartEvent()
    object DismissSoldOutArticlesDialog : StartEvent()
    object ReconnectRequested : StartEvent()
    data class ToggleSwapTimeTable(val swap: Boolean) : StartEvent()
    data class ToggleShowCompleted(val show: Boolean) : StartEvent()
    data class ToggleStepHeaderLayout(val isLeft: Boolean) : StartEvent()
    object PrinterDialogDismissed : StartEvent()
    object PrinterDialogSaved : StartEvent()
    object ConfigPrinters : StartEvent()
}
