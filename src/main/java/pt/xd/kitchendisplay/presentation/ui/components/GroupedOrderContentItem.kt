/*
 * Renders one order content line as a single text row showing quantity and name, with child lines
 * (non-zero parentId) indented and normal weight while top-level lines are bold. The name falls
 * back from a non-empty short name to the description, then to an empty string. A style is
 * resolved from that name and the product type found by looking up this line's id in an index
 * built from the surrounding orderContent list. Its weight, style, color and size multiplier
 * override the defaults when present.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.presentation.modifierstyle.rememberArticleAttributesIndex
import pt.xd.kitchendisplay.presentation.modifierstyle.rememberResolvedModifierStyle
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.extension.toString

@Composable
fun GroupedOrderContentItem(
    content: MobileKitchenOrderContent,
    modifier: Modifier = Modifier,
    orderContent: List<MobileKitchenOrderContent>? = null
) {
    val dimensions = responsiveDimens()
    // A parentId of 0 marks a top-level line; any other value marks a line attached to another
    // one.
    val isModifier = content.parentId != 0
    val itemName = content.itemShortName?.takeIf { it.isNotEmpty() } ?: content.itemDescription ?: ""

    val articleAttrsIndex = rememberArticleAttributesIndex(orderContent)
    val articleAttrs = articleAttrsIndex[content.id]

    val baseFontWeight = if (isModifier) FontWeight.Normal else FontWeight.Bold
    val resolved = rememberResolvedModifierStyle(
        itemName,
        articleAttrs?.productTypeId,
        Color.Unspecified,
        baseFontWeight,
        null
    )
    val resolvedFontSize = resolved?.let {
        // A multiplier of 1.5 scales textXLarge by 1.5, while a null style or a multiplier of
        // exactly 1 keeps textXLarge as is.
        if (it.fontSizeMultiplier != 1f) dimensions.textXLarge * it.fontSizeMultiplier else dimensions.textXLarge
    } ?: dimensions.textXLarge

    val quantityText = content.quantity.toString(3, false)
    val modifierIndent = if (isModifier) "    " else ""
    // A child line named Salt yields four spaces, the formatted quantity, then " x Salt".
    val displayText = "$modifierIndent$quantityText x $itemName"

    Text(
        text = displayText,
        fontSize = resolvedFontSize,
        fontWeight = resolved?.fontWeight ?: baseFontWeight,
        fontStyle = resolved?.fontStyle,
        color = resolved?.color ?: Color.Unspecified,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = dimensions.paddingXSmall)
    )
}
