package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType

/**
 * Menu items for choosing a match type. Each item reports the choice through onMatchTypeChange and
 * then closes the menu by clearing expanded.
 */
internal class MatchTypeMenuContent(
    private val onMatchTypeChange: (MatchType) -> Unit,
    private val expanded: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        thisExposedDropdownMenu: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Nothing changed since the last composition: skip this group
        if (`$changed` and 0x51 == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                538439869,
                `$changed`,
                -1,
                "pt.xd.kitchendisplay.presentation.ui.settings.KeywordRow.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ModifierStylesSettingsScreen.kt:788)",
            )
        }
        val containsText: Function2<Composer, Int, Unit> =
            `ComposableSingletons$ModifierStylesSettingsScreenKt`.INSTANCE.`getLambda_10$mobile_release`()
        // Click handler is remembered and recreated only when the callback changes
        `$composer`.startReplaceGroup(845501380)
        // Only onMatchTypeChange is a key. A different expanded instance alone would not rebuild
        // the handler; the old one would keep writing to the previous state.
        val containsChanged = `$composer`.changed(onMatchTypeChange)
        var containsRemembered = `$composer`.rememberedValue()
        if (containsChanged || containsRemembered === Composer.Empty) {
            containsRemembered = SelectContainsMatch(
                onMatchTypeChange = onMatchTypeChange,
                expanded = expanded,
            )
            `$composer`.updateRememberedValue(containsRemembered)
        }
        val onContainsClick = containsRemembered as Function0<Unit>
        `$composer`.endReplaceGroup()
        // Items appear in this order, Contains then Exact. Each handler sits in its own replace
        // group so their remembered slots never mix.
        AndroidMenu_androidKt.DropdownMenuItem(
            containsText, onContainsClick, null, null, null, false, null, null, null,
            `$composer`, 6, 508,
        )
        val exactText: Function2<Composer, Int, Unit> =
            `ComposableSingletons$ModifierStylesSettingsScreenKt`.INSTANCE.`getLambda_11$mobile_release`()
        `$composer`.startReplaceGroup(845511361)
        // Same keying as the Contains handler: rebuilt only when onMatchTypeChange changes.
        val exactChanged = `$composer`.changed(onMatchTypeChange)
        var exactRemembered = `$composer`.rememberedValue()
        if (exactChanged || exactRemembered === Composer.Empty) {
            exactRemembered = SelectExactMatch(
                onMatchTypeChange = onMatchTypeChange,
                expanded = expanded,
            )
            `$composer`.updateRememberedValue(exactRemembered)
        }
        val onExactClick = exactRemembered as Function0<Unit>
        `$composer`.endReplaceGroup()
        AndroidMenu_androidKt.DropdownMenuItem(
            exactText, onExactClick, null, null, null, false, null, null, null,
            `$composer`, 6, 508,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
