package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDownKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.res.StringResources_androidKt
import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

/**
 * Button content: the keyword's current match type as text, then a drop-down arrow. It reads
 * keyword.matchType, so a menu choice shows only once the caller passes an updated keyword.
 */
internal class MatchTypeLabel(
    private val keyword: KeywordItem,
    private val dimens: ResponsiveDimens,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        thisOutlinedButton: RowScope,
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
                75825545,
                `$changed`,
                -1,
                "pt.xd.kitchendisplay.presentation.ui.settings.KeywordRow.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ModifierStylesSettingsScreen.kt:772)",
            )
        }
        // Each branch opens its own replace group, so switching match type swaps the string lookup
        // instead of reusing the other branch's slots.
        val label = when (keyword.matchType) {
            MatchType.CONTAINS -> {
                `$composer`.startReplaceGroup(845478241)
                val text = StringResources_androidKt.stringResource(
                    pt.xd.kitchendisplay.R.string.match_contains,
                    `$composer`,
                    0,
                )
                `$composer`.endReplaceGroup()
                text
            }

            MatchType.EXACT -> {
                `$composer`.startReplaceGroup(845481022)
                val text = StringResources_androidKt.stringResource(
                    pt.xd.kitchendisplay.R.string.match_exact,
                    `$composer`,
                    0,
                )
                `$composer`.endReplaceGroup()
                text
            }

            else -> {
                // The group is opened and closed before throwing so start/end calls stay balanced;
                // reached only by a MatchType other than CONTAINS or EXACT.
                `$composer`.startReplaceGroup(844531418)
                `$composer`.endReplaceGroup()
                throw NoWhenBranchMatchedException()
            }
        }
        // Text size comes from ResponsiveDimens, so the label scales with the screen like the rest
        // of the row.
        TextKt.Text__4IGK_g(
            label, null, 0L, dimens.getTextSmall_XSAIIZE(), null, null, null, 0L, null, null, 0L, 0,
            false, 0, 0, null, null, `$composer`, 0, 0, 131062,
        )
        IconKt.Icon_ww6aTOc(
            ArrowDropDownKt.getArrowDropDown(Icons.Default),
            null,
            null,
            0L,
            `$composer`,
            48,
            12,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
