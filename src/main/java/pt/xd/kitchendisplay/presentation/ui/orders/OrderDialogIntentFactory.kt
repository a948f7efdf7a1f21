/*
 * Builds the Intent that opens ComposeOrderDialog. create first picks the order to show through
 * orderForDialog, which prefers the looked-up order unless the displayed order has struck
 * top-level lines, then narrows that order by the printer flags. It then adds the order, layout
 * and view type as extras, plus mode, step controls and new item keys when given.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import android.content.Context
import android.content.Intent
import pt.xd.kitchendisplay.domain.order.OrderPrinterFilter
import pt.xd.xdmapi.entities.MobileKitchenOrder
import java.io.Serializable

object OrderDialogIntentFactory {

    fun orderForDialog(
        displayedOrder: MobileKitchenOrder,
        allowedPrinters: List<Boolean>? = null,
        originalLookup: () -> MobileKitchenOrder?,
    ): MobileKitchenOrder {
        // A top-level line (parentId 0) with a negative quantity counts as struck, and then the
        // displayed order is used as is.
        val hasStruckParents = displayedOrder.content.orEmpty().any {
            it.parentId == 0 && it.quantity < 0
        }

        val baseOrder = if (hasStruckParents) {
            displayedOrder
        } else {
            // Falls back to the displayed order when the lookup yields null.
            originalLookup() ?: displayedOrder
        }

        return applyPrinterFilterForDialog(baseOrder, allowedPrinters)
    }

    private fun applyPrinterFilterForDialog(
        order: MobileKitchenOrder,
        allowedPrinters: List<Boolean>?,
    ): MobileKitchenOrder {
        if (allowedPrinters == null) {
            return order
        }

        // Null flags skip filtering; if the filter returns no order, a clone with an empty content
        // list is shown instead.
        val filtered = OrderPrinterFilter.filterOrdersForDisplay(listOf(order), allowedPrinters).firstOrNull()
        return filtered ?: order.clone()
            .also { cloned ->
                cloned.content = ArrayList()
            }
    }

    fun create(
        context: Context,
        order: MobileKitchenOrder,
        layoutId: Int,
        currentViewType: Int,
        mode: Int? = null,
        allowStepControls: Boolean? = null,
        originalLookup: (() -> MobileKitchenOrder?)? = null,
        allowedPrinters: List<Boolean>? = null,
        newItemKeys: Set<String> = emptySet(),
    ): Intent {
        val intent = Intent(context, ComposeOrderDialog::class.java)
        val dialogOrder = orderForDialog(
            displayedOrder = order,
            allowedPrinters = allowedPrinters,
            originalLookup = originalLookup ?: { null },
        )

        intent.putExtra(OrderDialogConstants.PARAMETER_ORDER, dialogOrder as Serializable)
        intent.putExtra(OrderDialogConstants.PARAMETER_LAYOUTID, layoutId)
        intent.putExtra("CURRENT_VIEW_TYPE", currentViewType)
        // Mode and step flag are added only when non-null, and new item keys only when the set is
        // non-empty.
        mode?.let { intent.putExtra(OrderDialogConstants.PARAMETER_MODE, it) }
        allowStepControls?.let { intent.putExtra("ALLOW_STEP_CONTROLS", it) }
        if (newItemKeys.isNotEmpty())
            intent.putExtra("NEW_ITEM_KEYS", ArrayList(newItemKeys))
        return intent
    }
}
