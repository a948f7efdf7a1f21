/*
 * Holds the click handlers and optional per-order resolvers that an order card receives, marked
 * @Immutable for Compose.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Immutable
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * The optional members default to null, and data-class equality compares the lambda references
 * themselves.
 */
@Immutable
data class StandardOrderCallbacks(
    val onClick: (MobileKitchenOrder) -> Unit,
    val onLongClick: (MobileKitchenOrder) -> Unit,
    val onHeaderClick: ((MobileKitchenOrder) -> Unit)? = null,
    val headerColorsResolver: ((MobileKitchenOrder) -> OrderHeaderColors)? = null,
    val struckItemsResolver: ((MobileKitchenOrder) -> Set<String>)? = null,
    val newItemsResolver: ((MobileKitchenOrder, MobileKitchenOrderContent) -> Boolean)? = null,
    val onConfirmCancellation: ((MobileKitchenOrder) -> Unit)? = null
)
