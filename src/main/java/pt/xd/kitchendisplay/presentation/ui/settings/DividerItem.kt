/*
 * Renders a horizontal divider as a single lazy-list row, spaced by the injected responsive
 * dimensions.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

internal class DividerItem(
    private val dimens: ResponsiveDimens,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // paddingSmall is applied both above and below, so the row takes the divider's thickness
        // plus twice that value.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = dimens.paddingSmall),
        )
    }
}
