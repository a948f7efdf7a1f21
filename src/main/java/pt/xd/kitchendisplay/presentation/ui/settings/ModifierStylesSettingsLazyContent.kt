/*
 * Fills a LazyColumn with the modifier-style settings screen, adding items in a fixed order: the
 * enabled switch, a divider, the rule section, then a trailing spacer. The rule section depends on
 * the rules state: an empty list gives one empty-state item, otherwise there is one card per rule.
 * Each card gets an edit action that shares editingRule and a toggle action built with context.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleRule
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

internal class ModifierStylesSettingsLazyContent(
    private val isEnabled: State<Boolean>,
    private val context: Context,
    private val dimens: ResponsiveDimens,
    private val rules: State<List<ModifierStyleRule>>,
    private val editingRule: MutableState<ModifierStyleRule?>,
) : (LazyListScope) -> Unit {
    override fun invoke(
        lazyColumn: LazyListScope,
    ) {
        lazyColumn.item {
            EnabledSwitchItem(
                isEnabled = isEnabled,
                context = context,
            )(this)
        }

        lazyColumn.item {
            DividerItem(dimens = dimens)(this)
        }

        // The empty-state item also receives editingRule, so a rule can be edited from there as
        // well as from a card.
        if (rules.value.isEmpty()) {
            lazyColumn.item {
                EmptyRulesItem(
                    editingRule = editingRule,
                )(this)
            }
        } else {
            // Reads the state once, so the items and their keys come from the same list.
            val rulesSnapshot = rules.value
            lazyColumn.itemsIndexed(
                items = rulesSnapshot,
                key = { _, rule -> rule.id },
            ) { _, rule ->
                RuleCard(
                    rule = rule,
                    onEditClick = EditRuleAction(
                        rule = rule,
                        editingRule = editingRule,
                    ),
                    onToggleEnabled = ToggleRuleAction(
                        context = context,
                        rule = rule,
                    ),
                )
            }
        }

        lazyColumn.item {
            SpacerItem(dimens = dimens)(this)
        }
    }
}
