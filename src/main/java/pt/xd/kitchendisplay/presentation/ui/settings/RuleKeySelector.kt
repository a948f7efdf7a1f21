/*
 * A key function that ignores the index and returns the rule's id, so each key stays with its rule
 * when the list reorders.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleRule

private object RuleKeySelector : (Int, ModifierStyleRule) -> Any {
    override fun invoke(
        index: Int,
        rule: ModifierStyleRule,
    ): Any = rule.id
}
