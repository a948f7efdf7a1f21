package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.ButtonKt
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

/**
 * Content of one keyword row's dropdown box: an outlined button that anchors and opens the menu,
 * and the menu itself, shown while expanded is true.
 */
internal class KeywordRowDropdown(
    private val expanded: MutableState<Boolean>,
    private val keyword: KeywordItem,
    private val dimens: ResponsiveDimens,
    private val onMatchTypeChange: (MatchType) -> Unit,
) : Function3<ExposedDropdownMenuBoxScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        thisExposedDropdownMenuBox: ExposedDropdownMenuBoxScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        var `$dirty` = `$changed`
        // If the caller supplied no change info for the box scope (bits 0x0e clear), it is
        // compared here: 4 marks it changed, 2 unchanged.
        if (`$changed` and 0xe == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(thisExposedDropdownMenuBox)) 4 else 2
        }
        // Nothing changed since the last composition: skip this group
        if (`$dirty` and 0x5b == 18 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -543050949,
                `$dirty`,
                -1,
                "pt.xd.kitchendisplay.presentation.ui.settings.KeywordRow.<anonymous>.<anonymous>.<anonymous> (ModifierStylesSettingsScreen.kt:768)",
            )
        }
        `$composer`.startReplaceGroup(-329844946)
        var openRemembered = `$composer`.rememberedValue()
        // No keys: OpenMenu captures only expanded, so the first instance is reused for as long as
        // this group lives.
        if (openRemembered === Composer.Empty) {
            openRemembered = OpenMenu(
                expanded = expanded,
            )
            `$composer`.updateRememberedValue(openRemembered)
        }
        val onOpen = openRemembered as Function0<Unit>
        `$composer`.endReplaceGroup()
        // menuAnchor with PrimaryNotEditable ties the menu's position to this button, which opens
        // the menu on click but takes no typed input.
        ButtonKt.OutlinedButton(
            onOpen,
            ExposedDropdownMenuBoxScope.`menuAnchor_fsE2BvY$default`(
                thisExposedDropdownMenuBox,
                Modifier,
                MenuAnchorType.Companion.getPrimaryNotEditable_Mg6Rgbw(),
                false,
                2,
                null,
            ),
            false, null, null, null, null, null, null,
            ComposableLambdaKt.rememberComposableLambda(
                75825545,
                true,
                MatchTypeLabel(
                    keyword = keyword,
                    dimens = dimens,
                ),
                `$composer`,
                54,
            ),
            `$composer`,
            805306374,
            508,
        )
        // Read during composition, so toggling expanded recomposes this block and shows or hides
        // the menu.
        val menuExpanded = expanded.value
        `$composer`.startReplaceGroup(-329819793)
        var closeRemembered = `$composer`.rememberedValue()
        // Like OpenMenu, remembered once without keys, since it captures nothing but expanded.
        if (closeRemembered === Composer.Empty) {
            closeRemembered = CloseMenu(
                expanded = expanded,
            )
            `$composer`.updateRememberedValue(closeRemembered)
        }
        val onDismiss = closeRemembered as Function0<Unit>
        `$composer`.endReplaceGroup()
        // The box scope's change bits are shifted into the flags passed with the menu call, so the
        // menu can skip when the scope is unchanged.
        thisExposedDropdownMenuBox.ExposedDropdownMenu_vNxi1II(
            menuExpanded, onDismiss, null, null, false, null, 0L, 0.0f,
            0.0f, null,
            ComposableLambdaKt.rememberComposableLambda(
                538439869,
                true,
                MatchTypeMenuContent(
                    onMatchTypeChange = onMatchTypeChange,
                    expanded = expanded,
                ),
                `$composer`,
                54,
            ),
            `$composer`,
            48,
            (ExposedDropdownMenuBoxScope.`$stable` shl 3) or 6 or ((`$dirty` shl 3) and 0x70),
            1020,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
