/*
 * Draws a vertical gap as tall as the extra-large padding of the given responsive dimensions,
 * invoked from inside a lazy list item scope.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

internal class RuleEditorScreenBottomSpacer(
    private val dimens: ResponsiveDimens
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        // The height is read on each composition, so the gap follows the dimens instance passed
        // in.
        Spacer(Modifier.height(dimens.paddingXLarge))
    }
}
