/*
 * Draws the content of the match-type button: the localized name of the keyword's current match
 * type, in the small responsive text size, followed by a drop-down arrow.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

internal class MatchTypeLabel(
    private val keyword: KeywordItem,
    private val dimens: ResponsiveDimens,
) {
    @Composable
    operator fun invoke(thisOutlinedButton: RowScope) {
        // There is no else branch, so this when must cover every MatchType value; adding a new
        // value means giving it a label here before the code compiles.
        val label = when (keyword.matchType) {
            MatchType.CONTAINS -> stringResource(R.string.match_contains)
            MatchType.EXACT -> stringResource(R.string.match_exact)
        }
        Text(label, fontSize = dimens.textSmall)
        // With a null content description, accessibility services read only the label text.
        Icon(Icons.Default.ArrowDropDown, contentDescription = null)
    }
}
