/*
 * Builds the label shown for an order's table or delivery, and tells complement lines apart from
 * main items.
 */
package pt.xd.kitchendisplay.presentation.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import pt.xd.kitchendisplay.R
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Composable
fun tableDescription(order: MobileKitchenOrder): String = when {
    // A nonzero delivery number outranks any table data; isDelivery equal to 1 picks the delivery
    // text, any other value the takeaway text.
    order.orderNumberDelivery != 0 -> {
        if (order.isDelivery == 1)
            stringResource(R.string.delivery_number_format, order.orderNumberDelivery)
        else
            stringResource(R.string.takeaway_number_format, order.orderNumberDelivery)
    }
    // The first nomenclature is checked before the second, and each is used only when non-empty;
    // isXDDisco switches table wording to card wording.
    !order.tableFirstNomenclatureDescription.isNullOrEmpty() -> {
        val format = if (order.isXDDisco) R.string.card_format else R.string.table_format
        stringResource(format, order.tableFirstNomenclatureDescription!!)
    }
    !order.tableSecondNomenclatureDescription.isNullOrEmpty() -> {
        val format = if (order.isXDDisco) R.string.card_format else R.string.table_format
        stringResource(format, order.tableSecondNomenclatureDescription!!)
    }
    // Only a description equal to the table number, such as "12" for table 12, gets the number
    // format; any other description is returned unchanged.
    order.getTableDescription() == order.tableNumber.toString() -> {
        val format = if (order.isXDDisco) R.string.card_number_format else R.string.table_number_format
        stringResource(format, order.tableNumber)
    }
    else -> order.getTableDescription()
}

/**
 * A line counts as a complement when it has a parent or has one of the two listed item types.
 */
fun MobileKitchenOrderContent.isComplementItem(): Boolean =
    parentId != 0 || itemType == 3 || itemType == 8
