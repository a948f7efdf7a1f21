/*
 * Adds an empty lazy-list row whose only effect is vertical space, equal to the extra-large
 * padding from the injected responsive dimensions.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

internal class SpacerItem(
    private val dimens: ResponsiveDimens,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(dimens.paddingXLarge))
    }
}
