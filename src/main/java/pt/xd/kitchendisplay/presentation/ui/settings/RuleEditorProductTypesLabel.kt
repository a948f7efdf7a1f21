/*
 * Lays out the content of a product-type selection label inside a row: a small add icon, a gap,
 * then the localized prompt text.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

@Composable
internal fun RowScope.RuleEditorProductTypesLabel(dimens: ResponsiveDimens) {
    // The icon is decorative, so its content description is null and accessibility services
    // announce only the text that follows.
    Icon(
        imageVector        = Icons.Default.Add,
        contentDescription = null,
        modifier           = Modifier.size(18.dp),
    )
    // The gap comes from the responsive dimensions, while the icon keeps a fixed 18 dp size.
    Spacer(Modifier.width(dimens.paddingSmall))
    Text(stringResource(R.string.select_product_types))
}
