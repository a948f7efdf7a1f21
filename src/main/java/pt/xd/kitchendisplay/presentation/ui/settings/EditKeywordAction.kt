/*
 * Edit callback that stores its keyword in the shared editingKeyword state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class EditKeywordAction(
    private val keyword: KeywordItem,
    private val editingKeyword: MutableState<KeywordItem?>,
) : () -> Unit {
    override fun invoke() {
        editingKeyword.value = keyword
    }
}
