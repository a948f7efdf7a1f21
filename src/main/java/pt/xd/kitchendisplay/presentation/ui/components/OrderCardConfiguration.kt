/*
 * Holds an order card's display choices; both display modes are unchecked strings, and meta
 * settings nest inside.
 */
package pt.xd.kitchendisplay.presentation.ui.components

internal data class OrderCardConfiguration(
    val showIdentificationInHeader: Boolean,
    val showTimerInHeader: Boolean,
    val timerDisplayMode: String,
    val showOrderNumber: Boolean,
    val orderNumberDisplayMode: String,
    val metaConfig: OrderMetaConfig
)
