/*
 * Draws a horizontal divider as a lazy list item, with dimens.paddingMedium above and below to
 * space it from the rows next to it.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

internal class KeywordListDivider(
    private val dimens: ResponsiveDimens,
) {
    @Composable
    fun LazyItemScope.Content() = HorizontalDivider(
        modifier = Modifier.padding(vertical = dimens.paddingMedium),
    )
}
