/*
 * Match-type callback for one keyword: invoke assigns keywords a new list in which each item with
 * that keyword's id is copied with the new matchType.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType

internal class ChangeMatchTypeAction(
    private val keywords: MutableState<List<KeywordItem>>,
    private val keyword: KeywordItem,
) : (MatchType) -> Unit {
    override fun invoke(newMatchType: MatchType) {
        keywords.value = keywords.value.map { item ->
            if (item.id == keyword.id) item.copy(matchType = newMatchType) else item
        }
    }
}
