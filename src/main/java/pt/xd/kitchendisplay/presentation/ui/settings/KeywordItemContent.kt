/*
 * Draws the keyword at an index as a KeywordRow, wiring its edit, match-type and delete callbacks
 * to the shared editingKeyword and keywords states.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class KeywordItemContent(
    private val items: List<KeywordItem>,
    private val editingKeyword: MutableState<KeywordItem?>,
    private val keywords: MutableState<List<KeywordItem>>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val kw = items[index]
        // Keying remember on kw rebuilds these callbacks only when that item's value changes, so a
        // row whose item is unchanged keeps the same callback instances.
        val onEdit = remember(kw) { EditKeywordAction(kw, editingKeyword) }
        val onChangeMatchType = remember(kw) { ChangeMatchTypeAction(keywords, kw) }
        val onDelete = remember(kw) { RemoveKeywordAction(keywords, kw) }
        KeywordRow(
            keyword = kw,
            onEdit = onEdit,
            onMatchTypeChange = onChangeMatchType,
            onDelete = onDelete,
        )
    }
}
