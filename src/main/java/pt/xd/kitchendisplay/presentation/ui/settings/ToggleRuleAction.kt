/*
 * A callback that turns a switch's new boolean into a persisted update of one rule.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Context
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStylePreferencesManager
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleRule

internal class ToggleRuleAction(
    private val context: Context,
    private val rule: ModifierStyleRule,
) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) {
        // Builds a copy with only isEnabled replaced; every other field keeps the value captured
        // when this action was constructed.
        ModifierStylePreferencesManager.updateRule(context, rule.copy(isEnabled = enabled))
    }
}
