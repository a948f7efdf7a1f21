/*
 * Delete callback: invoke gives keywords a new list without any item whose id matches the
 * keyword's id; if none matches, the contents stay the same.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class RemoveKeywordAction(
    private val keywords: MutableState<List<KeywordItem>>,
    private val keyword: KeywordItem,
) : () -> Unit {
    override fun invoke() {
        keywords.value =
            keywords
                .value
                .filter { item -> item.id != keyword.id }
    }
}
