/*
 * Renders the content lines of a kitchen order as a Compose column. OrderContent filters the
 * order's content list and passes each remaining entry, together with the order and the caller's
 * current time, to OrderContentItem. Each row shows a small colored dot, a quantity-and-name label
 * and, when isItemUnavailable reports the item key, an unavailable badge. The dot color comes from
 * getItemSphereColor, which turns the time since the order was received into whole minutes and
 * hands them to getArticleTimeColor. The preview functions build sample entries for timed, untimed
 * and short-named rows.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.utils.getArticleTimeColor
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.extension.toString

@Composable
fun OrderContent(
    order: MobileKitchenOrder,
    currentTime: Long,
    modifier: Modifier = Modifier
) {
    // A null content list draws an empty column. The same currentTime reaches every row, so all
    // dots in one order are colored from one clock reading.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {

        // Item types 8 and 3 are not listed as separate lines
        order.content?.forEach { content ->
            if (content.itemType != 8 &&
                content.itemType != 3) {
                OrderContentItem(
                    content = content,
                    order = order,
                    currentTime = currentTime
                )
            }
        }
    }
}


@Composable
private fun OrderContentItem(
    content: MobileKitchenOrderContent,
    order: MobileKitchenOrder,
    currentTime: Long
) {
    val dimens = responsiveDimens()

    // The short name is used only when it is non-null and non-empty. Otherwise the description is
    // used, or an empty string when that is also null, so the format call always gets a name.
    val itemName = if (!content.itemShortName.isNullOrEmpty()) {
        content.itemShortName!!
    } else {
        content.itemDescription ?: ""
    }

    // The quantity is formatted by the library's toString extension, then placed with the name
    // into the string resource's format.
    val quantityString = stringResource(
        R.string.item_quantity_without_table_format,
        content.quantity.toString(3, false),
        itemName
    )

    val sphereColor = getItemSphereColor(content, order, currentTime)

    // A non-zero parentId marks a sub-item. It is indented 16dp and drawn italic at normal weight
    // instead of medium.
    val isSubItem = content.parentId != 0

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isSubItem) {
            Spacer(modifier = Modifier.width(16.dp))
        }

        Box(
            modifier = Modifier
                .size(8.dp)
                .background(color = sphereColor, shape = CircleShape)
        )

        Spacer(modifier = Modifier.width(8.dp))

        // weight(1f) lets the label take the remaining width, which keeps the badge at the row's
        // end.
        Text(
            text = quantityString,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = dimens.orderTextSize(11f),
            fontStyle = if (isSubItem) FontStyle.Italic else FontStyle.Normal,
            fontWeight = if (isSubItem) FontWeight.Normal else FontWeight.Medium
        )

        if (isItemUnavailable(content.itemKeyId)) {
            Spacer(modifier = Modifier.width(4.dp))
            UnavailableBadge()
        }
    }
}

@Composable
private fun getItemSphereColor(
    content: MobileKitchenOrderContent,
    order: MobileKitchenOrder,
    currentTime: Long
): Color {
    val defaultColor = MaterialTheme.colorScheme.onSurface

    // An entry with no positive preparation time keeps the onSurface color, however long the order
    // has been waiting.
    if (content.preparationTime <= 0.0) {
        return defaultColor
    }

    // Integer division truncates. For example, 1,200,000 ms becomes 1,200 s and then 20 minutes,
    // while 119,999 ms gives only 1 minute. Only these elapsed minutes reach getArticleTimeColor.
    // The preparation time serves just as the gate above.
    val timeElapsedMs = currentTime - order.timeReceived
    val timeElapsedMinutes = (timeElapsedMs / 1000 / 60)

    return getArticleTimeColor(timeElapsedMinutes.toDouble(), defaultColor)
}


@Composable
private fun PreviewOrderContentWithTime() {
    AppTheme {
        // Here 20 minutes have elapsed against a 15-minute preparation time, so the dot takes
        // whatever getArticleTimeColor returns for 20.
        OrderContentItem(
            content = MobileKitchenOrderContent().apply {
                itemDescription = "Hambúrguer Duplo com Queijo"
                quantity = 2.0
                preparationTime = 15.0
            },
            order = MobileKitchenOrder().apply {
                timeReceived = System.currentTimeMillis() - (20 * 60 * 1000) // 20 min atrás
            },
            currentTime = System.currentTimeMillis()
        )
    }
}

@Composable
private fun PreviewOrderContentWithoutTime() {
    AppTheme {
        // A preparation time of 0.0 takes the early return, so the dot keeps the default color.
        OrderContentItem(
            content = MobileKitchenOrderContent().apply {
                itemDescription = "Bebida sem tempo"
                quantity = 1.0
                preparationTime = 0.0
            },
            order = MobileKitchenOrder(),
            currentTime = System.currentTimeMillis()
        )
    }
}

@Composable
private fun PreviewOrderContentTransfer() {
    AppTheme(darkTheme = true) {
        // Only itemShortName is set, which exercises the short-name branch of the label in the
        // dark theme.
        OrderContentItem(
            content = MobileKitchenOrderContent().apply {
                itemShortName = "Gaspacho"
                quantity = 1.0
            },
            order = MobileKitchenOrder(),
            currentTime = System.currentTimeMillis()

            )
    }
}
