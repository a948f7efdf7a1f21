/*
 * Sets the shared match-type state to Exact; unlike SelectExactMatch, it calls no callback and
 * closes no menu.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType

internal class SetExactMatchType(
    private val matchType: MutableState<MatchType>,
) : Function0<Unit> {
    override fun invoke() {
        matchType.value = MatchType.EXACT
    }
}
