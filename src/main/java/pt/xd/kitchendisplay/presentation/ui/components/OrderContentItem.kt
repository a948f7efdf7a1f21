/*
 * Draws one order content as a row: an optional checkbox, an indent for child contents, a
 * clickable text block and an optional info button. The text joins a formatted quantity with the
 * short name, falling back to the description, and adds the description as a second line only when
 * both exist. The caller owns the checked state and gets every change through onCheckedChange;
 * text taps and info taps go to their own callbacks.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.extension.toString

/**
 * The checkbox is fully controlled: it shows isChecked and only changes when the caller passes a
 * new value back in after onCheckedChange.
 */
@Composable
fun OrderContentItem(
    content: MobileKitchenOrderContent,
    isChecked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier = Modifier,
    onInfoClick: (() -> Unit)? = null,
    showCheckbox: Boolean = true
) {
    val dimens = responsiveDimens()
    
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = dimens.paddingXSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showCheckbox) {
            Checkbox(
                checked = isChecked,
                onCheckedChange = onCheckedChange,
                modifier = Modifier.padding(vertical = dimens.paddingXSmall)
            )
        }
        
        // Indent child items
        if (content.parentId != 0) {
            // A parentId of 0 marks a top-level content with no indent; any other value, such as
            // 12, inserts a paddingMedium gap before the text.
            Spacer(modifier = Modifier.width(dimens.paddingMedium))
        }
        
        // Primary line: quantity and short name (or item description if short name is empty)
        val itemShortName = content.itemShortName
        // With an empty short name and a null description, the name becomes an empty string, so
        // only the quantity part of the format shows.
        val itemNameToShow = if (itemShortName.isNullOrEmpty()) {
            content.itemDescription ?: ""
        } else {
            itemShortName
        }
        
        // Quantity formatted with up to 3 decimal places
        val quantityStr = content.quantity.toString(3, false)
        val mainTextFull = stringResource(
            R.string.item_quantity_without_table_format,
            quantityStr,
            itemNameToShow
        )
        
        // Only create secondary line if both short name and description are present
        val secondaryLine = if (!itemShortName.isNullOrEmpty() && 
                !content.itemDescription.isNullOrEmpty()) {
            // Also show full description on second line
            stringResource(R.string.order_item_secondary_line, content.itemDescription!!)
        } else {
            null
        }
        // For short name "Soup" and description "Vegetable soup", the result is the quantity line
        // with "Soup", a newline, then the secondary-format line with "Vegetable soup", all in one
        // Text.
        val displayText = if (secondaryLine != null) {
            "$mainTextFull\n$secondaryLine"
        } else {
            mainTextFull
        }
        
        // weight(1f) gives the text all leftover width, keeping the info button at the row end;
        // the whole text block, both lines included, is the tap target.
        Text(
            text = displayText,
            fontSize = dimens.orderTextXLarge,
            fontWeight = FontWeight.Normal,
            modifier = Modifier
                .weight(1f)
                .clickable { onTextClick() }
        )
        
        // Without an info callback, neither the button nor its spacer is added, so the text
        // reaches the row edge.
        if (onInfoClick != null) {
            Spacer(modifier = Modifier.width(dimens.paddingXSmall))
            IconButton(
                onClick = onInfoClick,
                modifier = Modifier.size(dimens.iconMedium)
            ) {
                // The icon uses iconSmall inside a button sized iconMedium, leaving padding around
                // it within the tap area.
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = stringResource(R.string.item_details),
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(dimens.iconSmall)
                )
            }
        }
    }
}
