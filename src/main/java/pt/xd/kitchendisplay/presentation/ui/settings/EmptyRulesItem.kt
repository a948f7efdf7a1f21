/*
 * Renders the placeholder row shown for an empty rule list; its action writes a freshly created
 * default rule into the shared editing state, replacing any held rule.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleRule

internal class EmptyRulesItem(
    private val editingRule: MutableState<ModifierStyleRule?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyRulesPlaceholder({ editingRule.value = ModifierStyleRule.createDefault() })
    }
}
