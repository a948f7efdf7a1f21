package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType

/**
 * Menu items for choosing a match type. Each item reports the choice through onMatchTypeChange and
 * then closes the menu by clearing expanded.
 */
internal class MatchTypeMenuContent(
    private val onMatchTypeChange: (MatchType) -> Unit,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(thisExposedDropdownMenu: ColumnScope) {
        // Items appear in this order, Contains then Exact. Each handler is rebuilt only when
        // onMatchTypeChange changes; a different expanded instance alone would not rebuild it.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.match_contains)) },
            onClick = remember(onMatchTypeChange) { SelectContainsMatch(onMatchTypeChange = onMatchTypeChange, expanded = expanded) },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.match_exact)) },
            onClick = remember(onMatchTypeChange) { SelectExactMatch(onMatchTypeChange = onMatchTypeChange, expanded = expanded) },
        )
    }
}
