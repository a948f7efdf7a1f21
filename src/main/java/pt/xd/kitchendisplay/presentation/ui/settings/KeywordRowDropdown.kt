/*
 * Renders a keyword's match-type selector inside an exposed dropdown menu box. An outlined button
 * shows the current match type and opens the menu, and the menu items report the chosen type
 * through onMatchTypeChange. Opening, dismissing and choosing all write one shared expanded state,
 * so the button, the dismiss handler and the menu items stay in step.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

internal class KeywordRowDropdown(
    private val expanded: MutableState<Boolean>,
    private val keyword: KeywordItem,
    private val dimens: ResponsiveDimens,
    private val onMatchTypeChange: (MatchType) -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(thisExposedDropdownMenuBox: ExposedDropdownMenuBoxScope) = with(thisExposedDropdownMenuBox) {
        // Remembered with no keys, so this handler keeps the expanded instance from the first
        // composition even if a different one is passed in later.
        val onOpen = remember { OpenMenu(expanded = expanded) }
        OutlinedButton(
            onClick = onOpen,
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
        ) {
            // The label reads keyword.matchType, so it changes only when the caller passes a
            // keyword carrying the new type, not when a menu item is clicked.
            MatchTypeLabel(keyword = keyword, dimens = dimens)(this)
        }
        // Dismissing the menu, such as by tapping outside it, only sets expanded to false and does
        // not report any match-type change.
        val onDismiss = remember { CloseMenu(expanded = expanded) }
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = onDismiss,
        ) {
            MatchTypeMenuContent(onMatchTypeChange = onMatchTypeChange, expanded = expanded)(this)
        }
    }
}
