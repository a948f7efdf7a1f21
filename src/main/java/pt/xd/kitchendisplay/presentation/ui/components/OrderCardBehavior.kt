/*
 * Bundles five boolean flags for an order card into one immutable value compared by content.
 */
package pt.xd.kitchendisplay.presentation.ui.components

internal data class OrderCardBehavior(
    val useSplitClick: Boolean,
    val isMinimalMode: Boolean,
    val isCancellation: Boolean,
    val isTransferPendingConfirmation: Boolean,
    val showConfirmButton: Boolean
)
