/*
 * A no-argument callback that, when invoked, stores its captured rule in the shared nullable
 * editing state, replacing whatever rule was there.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleRule

internal class EditRuleAction(
    private val rule: ModifierStyleRule,
    private val editingRule: MutableState<ModifierStyleRule?>,
) : () -> Unit {
    override operator fun invoke() {
        editingRule.value = rule
    }
}
