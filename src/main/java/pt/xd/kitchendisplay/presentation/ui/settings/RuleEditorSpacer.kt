/*
 * Adds a vertical gap of the small padding height, callable only inside a lazy list item because
 * it extends LazyItemScope.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

@Composable
internal fun LazyItemScope.RuleEditorSpacer(dimens: ResponsiveDimens) {
    Spacer(Modifier.height(dimens.paddingSmall))
}
