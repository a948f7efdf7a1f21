/*
 * Menu-item handler that reports the Contains match type and then closes the menu.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType

internal class SelectContainsMatch(
    private val onMatchTypeChange: (MatchType) -> Unit,
    private val expanded: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        onMatchTypeChange(MatchType.CONTAINS)
        // This line runs after the callback, so if onMatchTypeChange throws, the menu stays open.
        expanded.value = false
    }
}
