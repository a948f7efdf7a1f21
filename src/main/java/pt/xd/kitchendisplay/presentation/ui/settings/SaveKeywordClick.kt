/*
 * Save-button handler that passes the current keyword text and match type to onSave.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType

internal class SaveKeywordClick(
    private val onSave: (String, MatchType) -> Unit,
    private val text: MutableState<String>,
    private val matchType: MutableState<MatchType>,
) : Function0<Unit> {
    /**
     * Trims surrounding whitespace first, so "  salt " is saved as "salt" and all-blank text
     * arrives as an empty string.
     */
    override fun invoke(): Unit = onSave(text.value.trim(), matchType.value)
}
